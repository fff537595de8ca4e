/*
 * Builds a selectable summary card for a list rail. SourceCard reads theme tokens and state, then
 * stacks Identity, Headline, one or two Span bars, a divider and a row of metric columns inside
 * one Column. A single restricted flag is taken from whether model.restriction is non-null and
 * handed down, so each child picks its own dimmed colour or tone; Identity works it out again from
 * the model. Hover state comes from the interaction source shared with selectable, and it changes
 * the background only when the card is not selected. The card body is built as a lambda and is
 * then either called directly or wrapped in AppTooltip.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Fixed list-rail card width. */
val SourceCardWidth: Dp = 262.dp

/**
 * These sizes are fixed dp values, separate from theme spacing. IconSize sizes the identity image
 * and ElementSize sizes each element icon.
 */
private val IconSize = 40.dp
private val ElementSize = 13.dp
private val OutlineWidth = 1.dp
/**
 * Every Span passes this as labelWidth, so the normal and critical bars get the same label width.
 */
private val SpanLabelWidth = 52.dp

/**
 * The selectable source card. [onHover] fires on pointer enter/leave; [selected] gives an
 * accentMuted fill and an accent outline. A [SourceCardModel.restriction] dims the name, icon,
 * figure and spans and wraps the card in a tooltip showing the restriction; the card still renders.
 */
@Composable
fun SourceCard(
    model: SourceCardModel,
    onClick: () -> Unit,
    onHover: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    iconBytes: ByteArray? = null,
    elementIcons: List<ByteArray> = emptyList(),
    selected: Boolean = false,
) {
    // Tokens are read once here and captured by the card lambda below, so the children of the
    // lambda share these values.
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    val shape = AppTheme.shapes.medium
    // Remembered so the same source survives recomposition. It is shared with selectable below,
    // and hovered collects its hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Computed once and passed to Headline, Span and the metric value colours.
    val restricted = model.restriction != null
    // Selection wins over hover, so a selected card keeps accentMuted under the pointer. For
    // example, selected=false and hovered=true gives controlHover, while selected=true and
    // hovered=true gives accentMuted.
    val background = when {
        selected -> colors.accentMuted
        hovered -> colors.controlHover
        else -> colors.surfaceVariant
    }
    // The outline ignores hover and restriction. Only selection switches it from outlineVariant to
    // accent.
    val outline = if (selected) colors.accent else colors.outlineVariant
    // Extracted so the restricted branch can wrap the SAME markup in a tooltip (one tooltip builder)
    // without duplicating it.
    val card: @Composable () -> Unit = {
        Column(
            modifier =
                modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(background, shape)
                    .border(OutlineWidth, outline, shape)
                    .pointerInput(Unit, remember(onHover) { SourceCardHoverHandler(onHover) })
                    .selectable(
                        selected = selected,
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick,
                        role = Role.Tab,
                    )
                    .padding(spacing.medium),
            verticalArrangement = Arrangement.spacedBy(spacing.small),
        ) {
            // Identity receives selected so the name can turn accent. It works out restriction
            // from the model itself.
            Identity(
                model = model,
                iconBytes = iconBytes,
                elementIcons = elementIcons,
                selected = selected,
            )
            // Headline receives only the restricted flag, so selection never changes the figure's
            // colour.
            Headline(model = model, restricted = restricted)
            // Per-span value-bars stacked (normal always; critical only when present). Under
            // provenance both spans flatten to .Neutral.
            Column(verticalArrangement = Arrangement.spacedBy(spacing.hairline)) {
                // The normal span is always drawn.
                Span(range = model.normal, restricted = restricted)
                // The critical span adds a second bar only when model.critical is non-null. With
                // null, the inner Column holds a single bar and no hairline gap.
                model.critical?.let { Span(range = it, restricted = restricted) }
            }
            AppDivider(color = colors.outlineVariant)
            // Top-aligned metric columns, one per metric.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(spacing.small),
            ) {
                // Each metric column has weight 1f, so the metrics split the row width equally
                // after the small gaps. For example, three metrics each take a third of what
                // remains. An empty list leaves the row empty.
                model.metrics.forEach { metric ->
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The label is uppercased only for display, and a label that is too long
                        // ellipsizes to one line.
                        AppText(
                            text = metric.label.uppercase(),
                            style = AppTheme.typography.labelSmall,
                            color = colors.contentSubtle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Unknown or restricted metrics downgrade to contentSubtle.
                        AppText(
                            text = metric.value,
                            style = AppTheme.typography.code,
                            color =
                                if (metric.isUnknown || restricted) {
                                    colors.contentSubtle
                                } else {
                                    colors.content
                                },
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    // Both branches call the same card lambda. The restricted branch only adds the AppTooltip
    // wrapper and passes the restriction text to it.
    if (model.restriction == null) card() else AppTooltip(text = model.restriction) { card() }
}

/** Row 1: optional icon + name over the technical label, with an element-icon row before the family. */
@Composable
private fun Identity(
    model: SourceCardModel,
    iconBytes: ByteArray?,
    elementIcons: List<ByteArray>,
    selected: Boolean,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Restriction dims the name and the icon; the element icons are untouched.
    val restricted = model.restriction != null
    // The icon keeps its fixed IconSize, and the text column takes the remaining width through
    // weight 1f. Long names and labels therefore ellipsize instead of pushing the icon.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
    ) {
        // The restricted flag is passed as desaturated; iconBytes may be null and is passed
        // through unchanged.
        AppGameImage(
            bytes = iconBytes,
            contentDescription = null,
            size = IconSize,
            desaturated = restricted,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            AppText(
                text = model.name,
                style = AppTheme.typography.titleSmall,
                // Restricted name dims (contentSubtle); otherwise accent when selected.
                color =
                    when {
                        // Restriction is checked before selection. A card that is both restricted
                        // and selected shows contentSubtle, not accent.
                        restricted -> colors.contentSubtle
                        selected -> colors.accent
                        else -> colors.content
                    },
                // Identifiers stay on one line, ellipsized.
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The technical label always uses contentMuted, whatever the restriction or selection.
            AppText(
                text = model.technical,
                style = AppTheme.typography.labelSmall,
                color = colors.contentMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.hairline),
            ) {
                // Element icons are drawn in list order before the family label. An empty list
                // leaves only the family text in this row.
                elementIcons.forEach { bytes ->
                    AppGameImage(bytes = bytes, contentDescription = null, size = ElementSize)
                }
                AppText(
                    text = model.family,
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Row 2: the headline figure, baseline-aligned with its [unit], plus an optional trailing
 * readings badge.
 */
@Composable
private fun Headline(
    model: SourceCardModel,
    restricted: Boolean,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Every child opts into alignByBaseline, which overrides this Bottom alignment for it. The
    // figure, unit and badge therefore share one baseline even though their text styles differ.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
    ) {
        // The figure has no weight and no overflow rule, so it is measured at full width first.
        // The weighted unit then shrinks to whatever space is left.
        AppText(
            text = model.figure,
            modifier = Modifier.alignByBaseline(),
            style = AppTheme.typography.codeDisplay,
            // Restricted figure dims (contentSubtle).
            color = if (restricted) colors.contentSubtle else colors.content,
            maxLines = 1,
        )
        // Weight 1f makes the unit fill the leftover width, which pushes the badge to the end of
        // the row. A long unit ellipsizes instead of squeezing the figure or the badge.
        AppText(
            text = model.unit,
            modifier = Modifier.weight(1f).alignByBaseline(),
            style = AppTheme.typography.bodySmall,
            color = colors.contentMuted,
            // The unit shares the figure's baseline and ellipsizes on one line.
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Optional readings badge in the warning colours.
        if (model.readingsBadge != null) {
            // The badge ignores restriction and keeps its warning colours. The background is
            // applied before the padding, so the pill fill covers the padded area around the text.
            AppText(
                text = model.readingsBadge,
                modifier =
                    Modifier
                        .alignByBaseline()
                        .background(colors.warningMuted, AppTheme.shapes.pill)
                        .padding(horizontal = spacing.small, vertical = spacing.hairline),
                style = AppTheme.typography.labelSmall,
                color = colors.warning,
                maxLines = 1,
            )
        }
    }
}

/** A labelled start–end [ValueBar] for one range span. */
@Composable
private fun Span(
    range: SourceCardRange,
    restricted: Boolean,
) {
    // The label, the formatted value and the start and end values pass through unchanged. Only the
    // tone is decided here.
    ValueBar(
        label = range.label,
        formattedValue = range.formattedValue,
        start = range.start,
        end = range.end,
        // A restricted card flattens both spans to .Neutral.
        tone =
            when {
                // Restriction is checked first, so a critical span on a restricted card becomes
                // Neutral, not Warning.
                restricted -> ValueBarTone.Neutral
                // When the card is not restricted, isCritical=true gives Warning and
                // isCritical=false gives Accent.
                range.isCritical -> ValueBarTone.Warning
                else -> ValueBarTone.Accent
            },
        labelWidth = SpanLabelWidth,
    )
}
