/*
 * Draws a fixed-width dialog for choosing an item's level: a header with the icon, name and
 * subtitle, then a level stepper, quick-pick mark chips and a slider, then the bonus rows for that
 * level, and a cancel/apply footer. The dialog keeps no state of its own. The level comes in from
 * the caller, and every control reports a new value through onLevelChange. The caller must store
 * that value and recompose for the stepper, the chips, the slider and the confirm label to update.
 * Mark and BonusRow each draw one chip or one bonus line.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.pointerBarrier
import fr.selsalin.dostuff.designsystem.molecule.DialogFooter
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.molecule.ValueSlider
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Sizes shared by the dialog and its helpers. ValueWidth gives every bonus value the same width,
 * so the values line up in a column.
 */
private val LevelDialogWidth = 460.dp
private val DialogPadding = 14.dp
private val HeaderIconSize = 34.dp
private val ValueWidth = 64.dp

/**
 * Choix du niveau d'une monture ou d'un familier : un [StepperField], des marques rapides et un
 * [ValueSlider], suivis des bonus au niveau choisi.
 */
@Composable
fun LevelDialog(
    itemName: String,
    itemSubtitle: String,
    itemIcon: ByteArray?,
    level: Int,
    range: IntRange,
    marks: List<Int>,
    rows: List<LevelRow>,
    onLevelChange: (Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    /** Note facultative affichée sous les bonus. */
    note: String? = null,
) {
    val colors = AppTheme.colors
    // Clip comes before background so the fill follows the rounded medium shape. The border is
    // drawn with that same shape on top.
    Column(
        modifier = modifier.width(LevelDialogWidth)
            .clip(AppTheme.shapes.medium)
            .background(colors.surfaceElevated)
            .pointerBarrier()
            .border(width = 1.dp, color = colors.outline, shape = AppTheme.shapes.medium)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(DialogPadding),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppGameImage(itemIcon, null, size = HeaderIconSize)
            // The weight gives the text column all width left after the icon, so a long name is
            // cut with an ellipsis instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                AppText(itemName, style = AppTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                AppText(itemSubtitle, style = AppTheme.typography.labelSmall, color = colors.contentMuted, maxLines = 2)
            }
        }
        AppDivider()
        Column(
            modifier = Modifier.fillMaxWidth().padding(DialogPadding),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
                    AppText("Niveau", style = AppTheme.typography.labelSmall, color = colors.contentSubtle)
                    // Only the stepper's value is coerced here. With range 1..100, a reported 101
                    // reaches the caller as 100. Mark and slider values are passed through
                    // unchanged.
                    StepperField(value = level, onValueChange = { onLevelChange(it.coerceIn(range)) }, range = range, contentDescription = "Niveau")
                }
                // This empty weighted box works as a spacer that pushes the mark chips to the
                // right end of the row.
                Box(modifier = Modifier.weight(1f))
                // A chip is highlighted when its mark equals the current level. If the level
                // matches no mark, no chip is highlighted, and duplicate marks each draw their own
                // chip.
                marks.forEach { mark -> Mark(level = mark, isCurrent = mark == level, onChoose = onLevelChange) }
            }
            // The slider reads the same level and range as the stepper, so both move together once
            // the caller feeds the new level back. Its values read like "niveau 20".
            ValueSlider(
                value = level,
                onValueChange = onLevelChange,
                range = range,
                format = { "niveau $it" },
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Niveau de la monture ou du familier",
            )
        }
        AppDivider()
        Column(
            modifier = Modifier.fillMaxWidth().padding(DialogPadding),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        ) {
            AppText("BONUS À CE NIVEAU", style = AppTheme.typography.labelSmall, color = colors.contentSubtle)
            rows.forEach { BonusRow(it) }
            // With no rows, this sentence takes the list's place under the header, which stays
            // visible.
            if (rows.isEmpty()) {
                AppText(
                    "Cet objet ne donne rien qui dépende de son niveau.",
                    style = AppTheme.typography.bodySmall,
                    color = colors.contentMuted,
                )
            }
            // The note is drawn only when it is non-null, slightly apart from the rows above.
            note?.let {
                AppText(
                    it,
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentMuted,
                    modifier = Modifier.padding(top = AppTheme.spacing.extraSmall),
                )
            }
        }
        // The confirm label follows the current level, so level 50 reads "Appliquer le niveau 50".
        // onConfirm receives no value, so the caller applies the level it last got from
        // onLevelChange.
        DialogFooter(
            dismissLabel = "Annuler",
            confirmLabel = "Appliquer le niveau $level",
            onDismiss = onCancel,
            onConfirm = onConfirm,
        )
    }
}

/**
 * One pill-shaped chip for a quick-pick level. The current chip uses accent colours for its fill,
 * border and text, and tapping it passes its own level to onChoose.
 */
@Composable
private fun Mark(level: Int, isCurrent: Boolean, onChoose: (Int) -> Unit) {
    val colors = AppTheme.colors
    // Clickable is placed before padding, so the whole pill, padding included, responds to taps.
    Box(
        modifier = Modifier.clip(AppTheme.shapes.pill)
            .background(if (isCurrent) colors.accentMuted else colors.surfaceVariant)
            .border(width = 1.dp, color = if (isCurrent) colors.accent else colors.outlineVariant, shape = AppTheme.shapes.pill)
            .clickable { onChoose(level) }
            .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.hairline),
        contentAlignment = Alignment.TopStart,
    ) {
        AppText(
            level.toString(),
            style = AppTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = if (isCurrent) colors.accent else colors.contentMuted,
        )
    }
}

/**
 * One bonus line. The label takes the leftover width on one line, the reference sits beside it,
 * and the bold value is right-aligned in the fixed ValueWidth column.
 */
@Composable
private fun BonusRow(row: LevelRow) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(row.label, modifier = Modifier.weight(1f), style = AppTheme.typography.bodySmall, color = colors.content, maxLines = 1, overflow = TextOverflow.Ellipsis)
        AppText(row.reference, style = AppTheme.typography.labelSmall, color = colors.contentSubtle, maxLines = 1)
        AppText(
            text = row.value,
            style = AppTheme.typography.code,
            fontWeight = FontWeight.Bold,
            color = colors.content,
            textAlign = TextAlign.End,
            modifier = Modifier.width(ValueWidth),
        )
    }
}
