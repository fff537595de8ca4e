package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.organism.CharacterPanel
import fr.selsalin.dostuff.designsystem.organism.ClassOption
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic

// Close button shown in the error status message.
@Composable
private fun RowScope.StuffDismissButton(onAction: (StuffAction) -> Unit) {
    AppIconButton(
        icon = AppIcons.close,
        contentDescription = "Fermer",
        onClick = { onAction(StuffAction.DismissError) },
    )
}

@Composable
private fun StuffSheetContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    SheetPane(state = state, onAction = onAction)
}

@Composable
private fun StuffBoardContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    BoardPane(state = state, onAction = onAction)
}

@Composable
private fun StuffPickerContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    PickerPane(state = state, onAction = onAction)
}

@Composable
private fun StuffCombatContent(state: StuffUiState) {
    CombatPane(state = state)
}

@Composable
private fun StuffBoardMenuContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    BoardMenu(state = state, onAction = onAction)
}

@Composable
private fun SheetCharacterPanel(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    // Levels run from 1 to 200. Classes are offered from CharacterClass.entries and reported back
    // by breedId, and an id missing from CharacterClass.byId sends no action. The gender toggle
    // maps true to FEMALE and false to MALE.
    CharacterPanel(
        level = state.build.level,
        levelRange = 1..200,
        selectedBreedId = state.build.characterClass.breedId,
        classes = CharacterClass.entries.map { ClassOption(it.breedId, it.label) },
        classIcons = state.classIcons,
        female = state.build.gender == Gender.FEMALE,
        onLevel = { onAction(StuffAction.SetLevel(it)) },
        onClass = { id -> CharacterClass.byId[id]?.let { onAction(StuffAction.SetCharacterClass(it)) } },
        onGender = { onAction(StuffAction.SetGender(if (it) Gender.FEMALE else Gender.MALE)) },
    )
}

private fun scrollChanged(onAction: (StuffAction) -> Unit, primary: PrimaryCharacteristic, value: Int) {
    onAction(StuffAction.SetScroll(primary, value))
}

private fun allocationChanged(onAction: (StuffAction) -> Unit, primary: PrimaryCharacteristic, value: Int) {
    onAction(StuffAction.SetAllocation(primary, value))
}

private fun forgemagicChanged(onAction: (StuffAction) -> Unit, id: Int, value: Int) {
    onAction(StuffAction.SetForgemagic(id, value))
}

// Loadout positions covered by the given slot.
private fun slotPositions(state: StuffUiState, slot: EquipmentSlot) =
    state.build.loadout.positionsOf(slot)

/**
 * A key that LoadoutPosition.parse cannot read returns early, so no action is sent.
 */
private fun positionPicked(state: StuffUiState, onAction: (StuffAction) -> Unit, key: String) {
    val at = LoadoutPosition.parse(key) ?: return
    // While a position is being chosen, the pick sends that position's index. Otherwise it selects
    // the whole slot the position belongs to.
    if (state.isChoosingPosition) onAction(StuffAction.ChoosePosition(at.index)) else onAction(StuffAction.SelectSlot(at.slot))
}

/**
 * Accessibility services announce the current class label for this element, so the description
 * changes whenever the build's class changes.
 */
private fun characterDescription(state: StuffUiState, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = state.build.characterClass.label
}
