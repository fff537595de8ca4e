package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.DragHandle
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.molecule.stepperWidth
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import kotlin.ranges.IntRange

/**
 * Ligne de l'ordre : le rang de l'objectif et la poignée de réordonnancement, à la largeur du
 * [StepperField]. Le déplacement se fait en glissant la poignée.
 */
@Composable
private fun ObjectiveOrderItem(
    index: Int,
    pitch: Float,
    lines: List<ObjectiveLine>,
    onAction: (CalculatorAction) -> Unit,
    line: ObjectiveLine,
    state: CalculatorUiState,
    held: MutableState<Boolean>,
    travelled: MutableFloatState,
) {
    // Fixed to stepperWidth so the order column lines up with the StepperField column. End
    // alignment keeps the handle at the right edge.
    Row(
        modifier = Modifier.width(stepperWidth),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rank is shown 1-based, so index 0 displays "1".
        AppText(
            (index + 1).toString(),
            style = AppTheme.typography.code,
            color = AppTheme.colors.accent,
            maxLines = 1,
        )
        // onDragStart is keyed on index, so a moved row reports its new rank. onDragEnd is rebuilt
        // when pitch, lines or onAction change, so a drop uses the current list and spacing.
        DragHandle(
            onDragStart = remember(index) {
                { ObjectiveOrderDragStart(index, held, travelled) }
            },
            onDrag = remember { { distance ->
                ObjectiveOrderDrag(
                    travelled,
                    distance,
                )
            } },
            onDragEnd = remember(pitch, lines, onAction) {
                { ObjectiveOrderDragEnd(held, pitch, lines, onAction, travelled) }
            },
            contentDescription = "Déplacer ${CalculatorLabels.nameOf(line.characteristicId, state.characteristics)}",
        )
    }
}

/** Le champ du minimum d'une caractéristique, borné entre 0 et 99999. */
@Composable
private fun MinimumField(
    minimum: Int,
    onAction: (CalculatorAction) -> Unit,
    characteristicId: Int,
) {
    // Keyed on characteristicId so a reused field never sends values to a previous characteristic.
    // IntRange(0, 99999) includes both bounds.
    StepperField(
        value = minimum,
        onValueChange = remember(onAction, characteristicId) {
            { value -> onAction(CalculatorAction.SetMinimum(characteristicId, value)) }
        },
        range = IntRange(0, 99999),
    )
}

/** Active ou désactive le minimum d'une caractéristique. */
private fun MinimumSectionToggle(onAction: (CalculatorAction) -> Unit, characteristicId: Int) {
    onAction(CalculatorAction.ToggleMinimum(characteristicId))
}

/** Le bouton de fermeture du message d'erreur. */
@Composable
private fun RowScope.RequestFooterClose(onAction: (CalculatorAction) -> Unit) {
    // The RowScope receiver means this button can only be placed inside a Row.
    AppIconButton(
        icon = AppIcons.close,
        contentDescription = "Fermer",
        onClick = remember(onAction) { { onAction(CalculatorAction.DismissError) } },
    )
}
