/*
 * Renders an editable target profile as a stateless Compose panel: a kind selector with caption
 * and optional presets, an elemental grid with percent and flat columns, then one titled block per
 * group. Data flows down from TargetProfileModel, and every edit goes back up as a callback. Kind
 * and preset clicks report positions in model.kinds and model.presets, and each field reports its
 * own key with the new nullable value. IconSize and FieldWidth are shared by rows, headers and
 * placeholder spacers, so the columns line up across rows.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppOptionalNumberField
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextButton
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Used by row icons, their placeholder spacers and the header's leading spacer; all three must
 * keep the same width or the grid columns drift apart.
 */
private val IconSize = 16.dp
/**
 * Shared by each value field, each column header and the spacer that replaces a missing flat
 * field, so headers stay centred over their fields.
 */
private val FieldWidth = 58.dp

/**
 * A target profile: the kind selector, an element grid (percent and flat
 * columns) when there is anything to show, and one block per group.
 *
 * Stateless: every edit is reported through [onValueChange].
 */
@Composable
fun TargetProfilePanel(
    model: TargetProfileModel,
    icons: Map<Int, ByteArray>,
    onKind: (Int) -> Unit,
    onPreset: (Int) -> Unit,
    onValueChange: (key: Int, value: Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
    ) {
        KindBlock(model, onKind, onPreset)
        // With no elements but an overall row, the block still shows its title, the headers and
        // the overall row alone.
        if (model.elements.isNotEmpty() || model.overall != null) {
            Block(model.elementalTitle) {
                GridHeader(model.percentHeader, model.flatHeader)
                // A null iconId, or an id missing from icons, gives a null icon, and ElementRow
                // then draws a blank slot of the same width.
                model.elements.forEach { line ->
                    ElementRow(line, line.iconId?.let(icons::get), onValueChange)
                }
                // The overall row comes last, after a small extra gap, and never has an icon.
                model.overall?.let { row ->
                    Spacer(Modifier.height(AppTheme.spacing.extraSmall))
                    ElementRow(row, icon = null, onValueChange = onValueChange)
                }
            }
        }
        // Each group gets its own divider-topped block in list order, even when its lines list is
        // empty.
        model.groups.forEach { group ->
            Block(group.title, unit = group.unit) {
                group.lines.forEach { line -> PlainRow(line, onValueChange) }
            }
        }
    }
}

/** Target kind selector, its caption and the optional preset buttons. */
@Composable
private fun KindBlock(
    model: TargetProfileModel,
    onKind: (Int) -> Unit,
    onPreset: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        // Options are the indices of kinds, so onKind receives a position (for example 1 for the
        // second kind), and label maps that position back to its text.
        SegmentedControl(
            options = model.kinds.indices.toList(),
            selected = model.selectedKind,
            onSelect = onKind,
            label = { model.kinds[it] },
        )
        AppText(
            text = model.caption,
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
        )
        // The preset row is omitted entirely when there are no presets; a click reports the
        // button's position in the list.
        if (model.presets.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            ) {
                model.presets.forEachIndexed { index, label ->
                    AppTextButton(
                        text = label,
                        onClick = { onPreset(index) },
                    )
                }
            }
        }
    }
}

/**
 * Draws a divider, then a one-line uppercased title followed by the optional unit on the same row,
 * then the caller's content in a column with extra-small spacing.
 */
@Composable
private fun Block(title: String, unit: String? = null, content: @Composable ColumnScope.() -> Unit) {
    AppDivider()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text = title.uppercase(),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (unit != null) {
                AppText(
                    text = unit,
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                )
            }
        }
        content()
    }
}

@Composable
private fun GridHeader(percentHeader: String, flatHeader: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keeps the headers aligned with the icon column of the rows below.
        Spacer(Modifier.width(IconSize))
        // This weighted spacer takes the place of the weighted label in ElementRow, pushing both
        // headers to the right edge above their field columns. Percent comes before flat, matching
        // the field order in the rows.
        Spacer(Modifier.weight(1f))
        ColumnHeader(percentHeader)
        ColumnHeader(flatHeader)
    }
}

@Composable
private fun ColumnHeader(text: String) {
    AppText(
        text = text.uppercase(),
        modifier = Modifier.width(FieldWidth),
        style = AppTheme.typography.labelSmall,
        color = AppTheme.colors.contentSubtle,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

/** One element row: a percent field and, when the line has one, a flat field. */
@Composable
private fun ElementRow(
    line: TargetElementLine,
    icon: ByteArray?,
    onValueChange: (Int, Int?) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An equal-width spacer keeps the label column aligned whether or not the row has an icon.
        if (icon == null) {
            Spacer(Modifier.width(IconSize))
        } else {
            AppGameImage(bytes = icon, contentDescription = null, size = IconSize)
        }
        AppText(
            text = line.label,
            modifier = Modifier.weight(1f),
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ValueField(line.percent, onValueChange)
        // Without a flat field, the spacer keeps the percent field in the same column as rows that
        // have both.
        if (line.flat == null) {
            Spacer(Modifier.width(FieldWidth))
        } else {
            ValueField(line.flat, onValueChange)
        }
    }
}

@Composable
private fun PlainRow(line: TargetLine, onValueChange: (Int, Int?) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = line.label,
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The optional unit sits right after the label. The weighted spacer then pushes the field
        // to the right edge, so fields line up even though labels are not weighted here.
        line.unit?.let {
            AppText(
                text = it,
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1,
            )
        }
        Spacer(Modifier.weight(1f))
        ValueField(line.field, onValueChange)
    }
}

@Composable
private fun ValueField(field: TargetField, onValueChange: (Int, Int?) -> Unit) {
    val colors = AppTheme.colors
    // Subtle until the value departs from the assumed one; a negative value
    // is shown as danger.
    val value = field.value
    // Equality with assumed is checked before the sign. With assumed 0: null or 0 gives subtle, -5
    // gives danger and 12 gives content. If assumed were -5, a value of -5 would still be subtle.
    val tint = when {
        value == null || value == field.assumed -> colors.contentSubtle
        value < 0 -> colors.danger
        else -> colors.content
    }
    // The field's key is bound here, so callers receive (key, value). When the value is null, the
    // assumed value appears as placeholder text, and range is passed through to the number field.
    AppOptionalNumberField(
        value = value,
        onValueChange = { onValueChange(field.key, it) },
        placeholder = field.assumed.toString(),
        contentDescription = field.label,
        range = field.range,
        modifier = Modifier.width(FieldWidth),
        contentColor = tint,
    )
}
