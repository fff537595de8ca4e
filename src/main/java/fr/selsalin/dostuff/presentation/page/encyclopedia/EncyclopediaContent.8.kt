package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import fr.selsalin.dostuff.designsystem.organism.CharacteristicPicker
import fr.selsalin.dostuff.designsystem.organism.ResourceTypePicker
import fr.selsalin.dostuff.domain.model.GameMasterVisibility

/** Palette multi-sélection des types d'apparat : cases à cocher et « Tout » / « Aucun ». */
@Composable
private fun AppearanceTypePopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val appearanceOptions = rememberAppearanceOptions(state.appearanceTypes)
    AnchoredPanel(offsetX = 0, onDismiss = onDismiss) {
        ResourceTypePicker(
            items = appearanceOptions,
            selection = state.appearanceTypeSelection,
            onToggle = { id -> onAction(EncyclopediaAction.AppearanceTypeToggled(id)) },
            onSelectAll = { onAction(EncyclopediaAction.AppearanceTypesAllSelected) },
            onSelectNone = { onAction(EncyclopediaAction.AppearanceTypesNoneSelected) },
            emptyHint = "Les objets d'apparat ne sont pas encore en local : synchronise le catalogue dans les réglages pour les obtenir.",
        )
    }
}

/** Palette du sélecteur de carac. : sélection des thresholds (multi-carac), la valeur se fixe ensuite
 *  via le stepper. Inclut le switch « afficher les caracs maîtres du jeu ». La valeur courante de
 *  chaque carac active sort directement de [state.thresholds]. */
@Composable
private fun CharacteristicPopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val caracteristicOptions = rememberCaracteristicOptions(state.caracteristics)
    AnchoredPanel(offsetX = 0, onDismiss = onDismiss) {
        // Clear-all sends one ThresholdCleared per key, taken from a list snapshot of the keys as
        // they stand in this composition.
        CharacteristicPicker(
            characteristics = caracteristicOptions,
            values = state.thresholds,
            onToggle = { id ->
                if (id in state.thresholds) {
                    // Membership in thresholds is what marks a characteristic as active, so a
                    // characteristic sitting at 0 is still active and toggling it clears it rather
                    // than setting it again.
                    onAction(EncyclopediaAction.ThresholdCleared(id))
                } else {
                    // Nouvelle carac : entre à 0, la valeur se fixe ensuite via le stepper.
                    onAction(EncyclopediaAction.ThresholdSet(id, 0))
                }
            },
            onSetValue = { id, value -> onAction(EncyclopediaAction.ThresholdSet(id, value)) },
            onClearAll = {
                state.thresholds.keys.toList().forEach { id -> onAction(EncyclopediaAction.ThresholdCleared(id)) }
            },
            footer = {
                GameMasterSwitch(
                    visibility = state.gameMasterVisibility,
                    onChange = { onAction(EncyclopediaAction.GameMasterVisibilityChanged(it)) },
                )
            },
        )
    }
}

/** Place le contenu du panneau à son ancre, décalé de [offsetX] et espacé de 6 dp en haut. */
@Composable
private fun AnchoredPanel(offsetX: Int, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The popup is placed at the parent's top-start corner; onDismissRequest fires on an outside
    // tap or back press. Both callers pass offsetX = 0.
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(offsetX, 0),
        onDismissRequest = onDismiss,
    ) {
        // The 6 dp top padding leaves a gap between the anchor and the panel.
        Box(modifier = Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
