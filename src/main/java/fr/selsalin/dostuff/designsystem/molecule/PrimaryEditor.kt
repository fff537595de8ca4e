package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppNumberField
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

private val IconSize = 16.dp
private val LabelWidth = 86.dp
private val FieldWidth = 58.dp
private val CostWidth = 24.dp
/**
 * Covers the four spacedBy gaps between the five row children, so it must change with
 * AppTheme.spacing.small to keep PrimaryEditorWidth accurate.
 */
private val EditorGaps = 32.dp

/** The summed width of one primary editor row: icon, label, both fields, cost and the gaps between them. */
val PrimaryEditorWidth = IconSize + LabelWidth + FieldWidth * 2 + CostWidth + EditorGaps

/**
 * One primary-stat row in the stat editor: the primary icon, its label, the parcho field, the invested points field
 * and the cost of the next point. The fixed widths let several rows line up as one table.
 *
 * @param label The primary stat's label.
 * @param icon The primary stat's icon image bytes, if any.
 * @param scrolled The parcho currently set.
 * @param allocated The points currently invested in this primary stat.
 * @param maximumScroll The most parcho the parcho field accepts.
 * @param maximumAllocation The most points the points field accepts.
 * @param nextPointCost The cost of the next point, shown in the warning color when it exceeds 1.
 * @param onScrollChange Called with a new parcho value.
 * @param onAllocationChange Called with a new point allocation.
 * @param modifier The modifier applied to the row.
 */
@Composable
fun PrimaryEditor(
    label: String,
    icon: ByteArray?,
    scrolled: Int,
    allocated: Int,
    maximumScroll: Int,
    maximumAllocation: Int,
    nextPointCost: Int,
    onScrollChange: (Int) -> Unit,
    onAllocationChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(bytes = icon, size = IconSize)
        // One line with an ellipsis keeps a long label inside LabelWidth, so row heights and
        // columns stay aligned.
        AppText(text = label, modifier = Modifier.width(LabelWidth), style = AppTheme.typography.bodySmall, color = AppTheme.colors.contentMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The range is empty when maximumScroll is below 0.
        AppNumberField(
            value = scrolled,
            onValueChange = onScrollChange,
            range = 0..maximumScroll,
            modifier = Modifier.width(FieldWidth),
            contentDescription = "Parchotage de $label",
        )
        AppNumberField(
            value = allocated,
            onValueChange = onAllocationChange,
            range = 0..maximumAllocation,
            modifier = Modifier.width(FieldWidth),
            contentDescription = "$label investie avec des points",
        )
        // For example, a nextPointCost of 3 shows "×3" in the warning color, and 1 shows "×1" in
        // the subtle color.
        AppText(
            text = "×$nextPointCost",
            modifier = Modifier.width(CostWidth),
            style = AppTheme.typography.labelSmall,
            color = if (nextPointCost > 1) AppTheme.colors.warning else AppTheme.colors.contentSubtle,
        )
    }
}

/**
 * The column header above the stacked primary editors, with the parcho and points captions over the two fields.
 *
 * @param modifier The modifier applied to the header.
 */
@Composable
fun PrimaryEditorHeader(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image with no bytes and the empty label fill the icon and label slots, so the
        // captions sit over the two fields of the rows below.
        AppGameImage(size = IconSize)
        AppText(text = "", modifier = Modifier.width(LabelWidth), style = AppTheme.typography.labelSmall)
        Caption("parcho", FieldWidth)
        Caption("points", FieldWidth)
    }
}

@Composable
private fun Caption(text: String, width: Dp) {
    AppText(text = text.uppercase(), modifier = Modifier.width(width), style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle, maxLines = 1, textAlign = TextAlign.End)
}
