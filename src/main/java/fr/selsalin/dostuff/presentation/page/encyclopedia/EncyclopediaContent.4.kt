package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility

// Popup and switch composables that let the user choose slot, resource, appearance and
// characteristic types, and toggle the game-master item visibility.

@Composable
private fun SlotTypePopup(
    state: EncyclopediaUiState,
    slot: EquipmentSlot,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    // A slot with no entry in slotSelection gets an empty selection, so no type shows as kept.
    val kept = state.slotSelection[slot].orEmpty()
    val types = state.typesOf(slot)
    AnchoredPanel(offsetX = slotAnchorOffset(slot), onDismiss = onDismiss) {
        slotTypePopupContent(slot, kept, onAction, types)
    }
}

@Composable
private fun ResourceTypePopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    // Options are rebuilt only when resourceTypes changes. A null list yields no options rather
    // than failing.
    val options = remember(state.resourceTypes) {
        EncyclopediaLabels.toResourceTypeOptions(state.resourceTypes.orEmpty())
    }
    AnchoredPanel(offsetX = 0, onDismiss = onDismiss) {
        resourceTypePopupContent(options, state, onAction)
    }
}

@Composable
private fun AppearanceTypePopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    // Options are rebuilt only when appearanceTypes changes. A null list yields no options.
    val options = remember(state.appearanceTypes) {
        EncyclopediaLabels.toAppearanceTypeOptions(state.appearanceTypes.orEmpty())
    }
    AnchoredPanel(offsetX = 0, onDismiss = onDismiss) {
        appearanceTypePopupContent(options, state, onAction)
    }
}

@Composable
private fun CharacteristicPopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    // All three inputs are keys, so a change to counts or icons rebuilds the options, not only a
    // change to the characteristic list.
    val options = remember(
        state.characteristics,
        state.itemsPerCharacteristic,
        state.characteristicIcons
    ) {
        EncyclopediaLabels.toCharacteristicOptions(
            characteristics = state.characteristics,
            itemsPerCharacteristic = state.itemsPerCharacteristic,
            characteristicIcons = state.characteristicIcons
        )
    }
    AnchoredPanel(offsetX = 748, onDismiss = onDismiss) {
        characteristicPopupContent(options, state, onAction)
    }
}

@Composable
private fun GameMasterSwitch(
    visibility: GameMasterVisibility,
    onChange: (GameMasterVisibility) -> Unit
) {
    val label = when (visibility) {
        GameMasterVisibility.HIDDEN -> "Afficher les items MJ"
        GameMasterVisibility.INCLUDED -> "Items MJ affichés"
        GameMasterVisibility.ONLY -> "Items MJ uniquement"
    }
    // The box reads checked for both INCLUDED and ONLY, so the boolean passed back is ignored and
    // the next state comes from visibility alone. Tapping a checked row in INCLUDED moves to ONLY
    // instead of clearing it.
    CheckableRow(
        label = label,
        checked = visibility != GameMasterVisibility.HIDDEN,
        // Cycles HIDDEN -> INCLUDED -> ONLY -> HIDDEN
        onCheckedChange = {
            onChange(
                when (visibility) {
                    GameMasterVisibility.HIDDEN -> GameMasterVisibility.INCLUDED
                    GameMasterVisibility.INCLUDED -> GameMasterVisibility.ONLY
                    GameMasterVisibility.ONLY -> GameMasterVisibility.HIDDEN
                }
            )
        },
        modifier = Modifier.width(220.dp)
    )
}
