/*
 * Renders the appearance-type popup from the encyclopedia UI state. With no type options it shows
 * only an anchored message; otherwise it shows a filter list. Toggle, select-all, select-none and
 * auto callbacks each become an EncyclopediaAction sent through onAction, so the state owner, not
 * this popup, updates the selection.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.designsystem.organism.ResourceTypePicker
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EquipmentSlot

// ── Apparence ──────────────────────────────────────────────────────────────

/**
 * Popup « Apparence » : choisit quels types d'apparences peuplent un slot.
 */
@Composable
private fun AppearanceTypePopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val options = state.appearanceTypeStates
    // An empty option list falls back to a plain message popup, so the user sees why nothing can
    // be selected.
    if (options.isEmpty()) {
        SimpleListPopup(anchor = state.appearanceTypeAnchor, onDismiss = onDismiss) {
            Text(
                text = EncyclopediaEmptyMessages.APPEARANCE_TYPES,
                modifier = Modifier.padding(AppTheme.spacing.extraSmall),
            )
        }
        // Returning here keeps the filter list from being composed alongside the empty message.
        return
    }
    // A null selection disables the auto option; any non-null selection, even one with no types,
    // leaves it enabled.
    val selection = state.appearanceTypeSelection
    FilterListPopup(
        options = options,
        onToggled = { onAction(EncyclopediaAction.AppearanceTypeToggled(it)) },
        onAllSelected = { onAction(EncyclopediaAction.AppearanceTypesAllSelected) },
        onNoneSelected = { onAction(EncyclopediaAction.AppearanceTypesNoneSelected) },
        autoEnabled = selection != null,
        onAutoToggled = { onAction(EncyclopediaAction.AppearanceTypeAutoToggled(it)) },
        onDismiss = onDismiss,
    )
}
