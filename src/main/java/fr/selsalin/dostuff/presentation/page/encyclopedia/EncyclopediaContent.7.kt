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

/**
 * Popup that picks which item types are kept for one equipment slot.
 */
@Composable
private fun SlotTypePopup(
    state: EncyclopediaUiState,
    slot: EquipmentSlot,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // Type states are keyed by the slot's qualifiedId, but selections are keyed by the slot
    // itself. A slot with no entry gets an empty list, so the popup shows only the "Tout" row,
    // with a count of 0.
    val types = state.slotTypeStates[slot.qualifiedId].orEmpty()
    val selection = state.slotTypeSelections[slot]
    // With no selection for the slot, the kept set is empty, which means no filter: "Tout" is
    // checked.
    val kept = selection?.keptNames.orEmpty()
    AppSurface(
        modifier = Modifier.width(236.dp),
        color = AppTheme.colors.surfaceElevated,
        shape = AppTheme.shapes.large,
        borderColor = AppTheme.colors.outline,
        elevation = AppTheme.elevation.overlay,
    ) {
        // The "Tout" count is the sum over types: types holding 3 and 5 items give 8.
        Column(modifier = Modifier.padding(AppTheme.spacing.extraSmall)) {
            // « Tout » = suppression du filtre : tout le monde rentre.
            CheckableRow(
                label = "Tout : ${EncyclopediaLabels.slotName(slot)}",
                checked = kept.isEmpty(),
                onClick = { onAction(EncyclopediaAction.SlotWidened(slot)) },
                count = types.sumOf { it.itemCount },
            )
            AppDivider(color = AppTheme.colors.outlineVariant)
            // A type row is checked only when its name is kept, so with no filter every type row
            // stays unchecked.
            types.forEach { type ->
                CheckableRow(
                    label = type.name,
                    checked = type.name in kept,
                    onClick = { onAction(EncyclopediaAction.SlotTypeToggled(slot, type.name)) },
                    count = type.itemCount,
                )
            }
        }
    }
}

/**
 * Popup « Ressources ». Delegue au picker de la design system. Le message de
 * repli dit pourquoi le catalogue des ressources n'est pas la.
 */
@Composable
private fun ResourceTypePopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit,
) {
    ResourceTypePicker(
        options = state.resourceTypeStates,
        selection = state.resourceTypeSelection,
        onToggled = { onAction(EncyclopediaAction.ResourceTypeToggled(it)) },
        onAllSelected = { onAction(EncyclopediaAction.ResourceTypesAllSelected) },
        onNoneSelected = { onAction(EncyclopediaAction.ResourceTypesNoneSelected) },
        emptyMessage = "Les ressources ne sont pas encore en local : " +
            "synchronise le catalogue dans les réglages pour les obtenir.",
    )
}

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
    // With no appearance types, only the fallback message is shown and the filter list is skipped.
    if (options.isEmpty()) {
        SimpleListPopup(anchor = state.appearanceTypeAnchor, onDismiss = onDismiss) {
            Text(
                text = EncyclopediaEmptyMessages.APPEARANCE_TYPES,
                modifier = Modifier.padding(AppTheme.spacing.extraSmall),
            )
        }
        return
    }
    // Auto mode is on whenever a selection exists, and off when the selection is null.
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
