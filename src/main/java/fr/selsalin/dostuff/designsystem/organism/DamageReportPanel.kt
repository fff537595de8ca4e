/*
 * Renders a damage report as one width-capped column; with a null model only the centred
 * placeholder is drawn. Otherwise it stacks an identity row, a headline block, up to three
 * optional sections and then the callouts, spaced by the theme's medium spacing. Range readings
 * and breakdown rows both pass ValueBar their minimum and maximum divided by the model's scaleMax,
 * so all bars share one scale. The lines section first measures its figure gutter, so that every
 * DamageLineRow gets the same value width. Icon and glyph bytes come from the caller's maps by id,
 * and a missing key gives the image null.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.DamageLineRow
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.ValueBar
import fr.selsalin.dostuff.designsystem.molecule.ValueBarTone
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Damage report for a [DamageReportModel]: identity header, headline with its metrics, the
 * per-range readings, the per-element breakdown, the per-line figures and the callouts.
 *
 * @param icons Header image bytes keyed by icon id.
 * @param glyphs Element glyph bytes keyed by element id (breakdown rows and line marks).
 * @param onExpandLine Called with a line's id; only wired for lines marked [ReportLine.isExpandable].
 * @param placeholder Shown when [model] is null.
 * @param headerTrailing Right side of the title row.
 */
@Composable
public fun DamageReportPanel(
    model: DamageReportModel?,
    icons: Map<Int, ByteArray?>,
    glyphs: Map<Int, ByteArray?>,
    onExpandLine: (id: Int) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit = {},
    headerTrailing: @Composable RowScope.() -> Unit = {},
) {
    // The early return keeps everything below from reading a null model; the caller's modifier is
    // still applied to the placeholder box.
    if (model == null) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { placeholder() }
        return
    }
    val spacing = AppTheme.spacing
    // One float scale for every bar: with scaleMax 200, a range from 50 to 120 becomes start 0.25
    // and end 0.6.
    val scale = model.scaleMax.toFloat()
    // widthIn comes before fillMaxWidth, so the column fills the space it gets but never grows
    // past ReportMaximumWidth.
    Column(
        modifier.widthIn(max = ReportMaximumWidth).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.medium),
    ) {
        // The icon is looked up once here, and an id absent from the map passes null to the header
        // image.
        Identity(model, icons[model.iconId], headerTrailing)
        Headline(model)
        // Each section is composed only when it has rows, so an empty list leaves no divider or
        // title behind.
        if (model.readings.isNotEmpty()) {
            Section(model.rangesTitle, model.rangesHint) {
                // Only index 0 counts as first; that reading gets the accent badge and no top
                // padding on its head.
                model.readings.forEachIndexed { index, reading ->
                    Reading(reading, isFirst = index == 0, scale = scale)
                }
            }
        }
        if (model.breakdown.isNotEmpty()) {
            Section(model.breakdownTitle) {
                // Breakdown bars use the same scale as the range readings, so their lengths can be
                // compared across both sections.
                model.breakdown.forEach { entry ->
                    ValueBar(
                        label = entry.label,
                        formattedValue = entry.formattedValue,
                        start = entry.minimum / scale,
                        end = entry.maximum / scale,
                        iconBytes = glyphs[entry.elementId],
                        labelWidth = ElementLabelWidth,
                    )
                }
            }
        }
        if (model.lines.isNotEmpty()) {
            // The gutter is measured once for the whole list before any row is drawn, and every
            // row then receives that one width.
            val gutter = measuredFigureWidth(model)
            Section(model.linesTitle, model.linesHint) {
                model.lines.forEach { line ->
                    DamageLineRow(
                        wording = line.wording,
                        roll = line.roll,
                        normal = line.normal,
                        critical = line.critical,
                        iconBytes = glyphs[line.glyphId],
                        note = line.note,
                        isUnsupported = line.isUnsupported,
                        valueWidth = gutter,
                        // Only an expandable line gets a click handler; other lines stay inert.
                        onExpand = if (line.isExpandable) {
                            { onExpandLine(line.id) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
        // Callouts follow the sections with no divider of their own, and an empty list adds
        // nothing.
        model.callouts.forEach { callout ->
            StatusMessage(
                text = callout.text,
                tone = callout.tone,
                title = callout.title,
            )
        }
    }
}

/**
 * Header row: the icon, then a weighted column of title and technical text, then the caller's
 * trailing content. Because the column takes only the leftover width, the trailing content keeps
 * its own size and the texts ellipsize first.
 */
@Composable
private fun Identity(model: DamageReportModel, icon: ByteArray?, trailing: @Composable RowScope.() -> Unit) {
    val colors = AppTheme.colors
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(icon, null, HeaderIconSize)
        Column(Modifier.weight(1f)) {
            AppText(
                text = model.title,
                style = AppTheme.typography.titleLarge,
                color = colors.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The technical text may wrap to a second line before it ellipsizes, while the title
            // is held to one line.
            AppText(
                text = model.technical,
                style = AppTheme.typography.code,
                color = colors.contentSubtle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Trailing content runs in RowScope, so the caller can use weight or alignment modifiers
        // inside the header.
        trailing()
    }
}

/**
 * The headline block: the headline value and its unit on a shared baseline, the optional
 * reservation note, then the metrics as label-over-value columns.
 */
@Composable
private fun Headline(model: DamageReportModel) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing.extraSmall)) {
        // Both texts use alignByBaseline, which overrides the row's Top alignment for them, so the
        // large headline and the small unit sit on one baseline.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            AppText(
                text = model.headline,
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.typography.codeDisplay,
                color = colors.content,
                maxLines = 1,
            )
            AppText(
                text = model.headlineUnit,
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.typography.bodySmall,
                color = colors.contentMuted,
                maxLines = 2,
            )
        }
        // A null reservation draws nothing, and no gap is left in its place.
        model.reservation?.let { reservation ->
            AppText(
                reservation,
                style = AppTheme.typography.labelSmall,
                color = colors.contentSubtle,
            )
        }
        if (model.metrics.isNotEmpty()) {
            // Each metric column has weight 1, so with three metrics every column gets a third of
            // the width that the large gaps leave.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.large),
                verticalAlignment = Alignment.Top,
            ) {
                model.metrics.forEach { metric ->
                    Column(Modifier.weight(1f)) {
                        AppText(
                            text = metric.label.uppercase(),
                            style = AppTheme.typography.labelSmall,
                            color = colors.contentSubtle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        AppText(
                            text = metric.value,
                            style = AppTheme.typography.code,
                            color = if (metric.isUnknown) colors.contentSubtle else colors.content,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One reading: an optional head (label badge, rule to the edge, gap) over its range bars;
 * critical ranges use the warning tone.
 */
@Composable
private fun Reading(reading: ReportReading, isFirst: Boolean, scale: Float) {
    val spacing = AppTheme.spacing
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing.hairline)) {
        // A head is drawn only when the reading has a label. Later heads get small top padding to
        // separate them from the bars of the reading above.
        reading.label?.let { label ->
            ReadingHead(label, reading.gap, isFirst, Modifier.padding(top = if (isFirst) {
                spacing.none
            } else {
                spacing.small
            }, bottom = spacing.extraSmall))
        }
        // Critical ranges switch the bar to the warning tone, and every other range uses the
        // accent tone.
        reading.ranges.forEach { range ->
            ValueBar(
                label = range.label,
                formattedValue = range.formattedValue,
                start = range.minimum / scale,
                end = range.maximum / scale,
                tone = if (range.isCritical) ValueBarTone.Warning else ValueBarTone.Accent,
                labelWidth = RangeLabelWidth,
            )
        }
    }
}

@Composable
private fun ReadingHead(label: String, gap: String?, isFirst: Boolean, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first reading's badge uses the accent fill with a 45%-alpha accent border; the
        // others use the plain surface and outline.
        AppSurface(
            color = if (isFirst) colors.accentMuted else colors.surfaceVariant,
            shape = AppTheme.shapes.extraSmall,
            borderColor = if (isFirst) colors.accent.copy(alpha = 0.45f) else colors.outline,
        ) {
            AppText(
                text = label,
                modifier = Modifier.padding(horizontal = spacing.extraSmall, vertical = BadgePadding),
                style = AppTheme.typography.labelSmall,
                color = if (isFirst) colors.content else colors.contentMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The weighted divider stretches between the badge and the optional gap text, drawing a
        // rule across the free width.
        AppDivider(Modifier.weight(1f))
        gap?.let {
            AppText(
                text = it,
                style = AppTheme.typography.labelSmall,
                color = colors.contentSubtle,
                maxLines = 1,
            )
        }
    }
}

/** Bare section: a divider, then the upper-cased title with its optional hint, over the
 * section's rows. */
@Composable
private fun Section(title: String, hint: String = "", content: @Composable ColumnScope.() -> Unit) {
    // The divider is emitted beside the column, not inside it, so the caller's medium spacing
    // separates it from the title.
    AppDivider()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text = title.uppercase(),
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The default empty hint is blank and draws nothing. The title keeps its weight and is
            // the one that ellipsizes when space runs short.
            if (hint.isNotBlank()) {
                AppText(
                    text = hint,
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                    maxLines = 1,
                )
            }
        }
        content()
    }
}

/**
 * Per-line figure gutter: the measured width of the longest figure (roll, normal or critical)
 * across all lines in the code style the rows use, plus [FigureGutter], so the figures line up
 * in one column.
 */
@Composable
private fun measuredFigureWidth(model: DamageReportModel): Dp {
    val style = AppTheme.typography.code
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The result is remembered on model, style and density, so measurement runs again only when
    // one of those changes.
    return remember(model, style, density) {
        // The longest figure is chosen by character count, and a null critical counts as empty.
        // For roll "1d6", normal "12" and critical "18", "1d6" is picked; on a tie the first
        // string met wins.
        val longest = model.lines
            .asSequence()
            .flatMap { sequenceOf(it.roll, it.normal, it.critical.orEmpty()) }
            .maxByOrNull { it.length }
            .orEmpty()
        // The width comes back in pixels and is turned into dp with the current density. For
        // example, 60 px at density 2 gives 30 dp, plus 10 dp of gutter, for 40 dp.
        val widthPx = measurer.measure(longest, style).size.width
        with(density) { widthPx.toDp() } + FigureGutter
    }
}

/**
 * Layout sizes shared by the composables above; none of them scale with the theme.
 */
private val ReportMaximumWidth = 884.dp
private val HeaderIconSize = 44.dp
private val RangeLabelWidth = 64.dp
private val BadgePadding = 2.dp
private val ElementLabelWidth = 58.dp
private val FigureGutter = 10.dp
