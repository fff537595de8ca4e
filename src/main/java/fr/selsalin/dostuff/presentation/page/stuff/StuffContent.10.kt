package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import fr.selsalin.dostuff.designsystem.molecule.CharacterFigure
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.presentation.figure.AnimatedFigure

/**
 * The character figure with its emblem and class label; when an animated figure is loaded it is
 * layered on top, drawing the static figure as its content.
 */
@Composable
private fun boardFigureContent(state: StuffUiState) {
    val figure = state.figure
    val emblem = state.emblem
    val label = state.build.characterClass.label
    val animatedFigure = state.animatedFigure
    // Stays null when no animated figure is loaded, so CharacterFigure draws only the static
    // figure.
    val content = animatedFigure?.let { loadedFigure ->
        val animatedFigureContent: @Composable () -> Unit =
            {
                AnimatedFigure(
                    figure = loadedFigure,
                    modifier = Modifier.fillMaxSize().testTag("stuff-animated-figure")
                        .semantics { boardFigureSemantics(state, this) })
                {
                    // Emblem and label are passed as null here so they are drawn once, by the
                    // outer CharacterFigure, not again under the animation.
                    CharacterFigure(state.figure, null, null, placeholder = {})
                }
            }
        animatedFigureContent
    }
    CharacterFigure(
        figure = figure,
        classEmblem = emblem,
        label = label,
        placeholder = {},
        animatedContent = content)
}

/** Unequip at the clicked logical position. */
private fun boardUnequipKey(onAction: (StuffAction) -> Unit, key: String) {
    // A key that does not parse dispatches nothing; the same rule holds for the forge and
    // transcendence handlers below.
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.Unequip(it.slot, it.index)) }
}

/** Open the forge dialog for the item at [key]. */
private fun boardOpenForge(onAction: (StuffAction) -> Unit, key: String) {
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.OpenForge(it.slot, it.index)) }
}

/** Open the transcendence dialog for the item at [key]. */
private fun boardOpenTranscendence(onAction: (StuffAction) -> Unit, key: String) {
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.OpenTranscendence(it.slot, it.index)) }
}

/** Remove the transcendence rune socketed in the item at [key]. */
private fun boardRemoveTranscendence(onAction: (StuffAction) -> Unit, key: String) {
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.RemoveTranscendence(it.slot, it.index)) }
}

/** Open the pet level dialog. */
private fun boardOpenPetLevel(onAction: (StuffAction) -> Unit, @Suppress("UNUSED_PARAMETER") key: String) {
    // The key is ignored and the action carries no position.
    onAction(StuffAction.OpenPetLevel)
}

/**
 * The set id of the item at [key], or `null` when the key does not parse or the position is
 * empty.
 */
private fun boardSetIdForKey(state: StuffUiState, key: String): Int? =
    LoadoutPosition.parse(key)
        ?.let { state.build.loadout.positionsOf(it.slot).getOrNull(it.index) }
        ?.setId

/** Open the set dialog for [setId]. */
private fun boardOpenSetEquip(onAction: (StuffAction) -> Unit, setId: Int) {
    onAction(StuffAction.OpenSetEquip(setId))
}

/**
 * Renders the item at [key] as an item card; the pet level and progression are only passed for
 * the pet slot.
 */
@Composable
private fun boardItemSlot(state: StuffUiState, key: String) {
    val position = LoadoutPosition.parse(key) ?: return
    // Renders nothing when the index is past the slot's positions or the position is empty.
    val item = state.build.loadout.positionsOf(position.slot).getOrNull(position.index) ?: return
    val forge = state.build.forgeAt(position)
    val transcendence = state.build.transcendenceAt(position)
    // Notes are looked up by the parsed position, not by the raw key string.
    val invalidNote = state.invalidNotes[position]
    val petLevel = state.build.petLevel
    val isPet = position.slot == EquipmentSlot.PET
    // Progression is keyed by item id rather than by position.
    val progression = state.progressions[item.id]
    // Slots other than the pet get null for pet level and progression even when both values exist.
    ItemCard(
        item = item,
        state = state,
        forge = forge,
        transcendence = transcendence,
        invalidNote = invalidNote,
        petLevel = if (isPet) petLevel else null,
        progression = if (isPet) progression else null)
}

private fun setPaneChooseSetPosition(onAction: (StuffAction) -> Unit, position: Int) {
    onAction(StuffAction.ChooseSetPosition(position))
}

private fun setPaneToggleSetPiece(onAction: (StuffAction) -> Unit, id: Int) {
    onAction(StuffAction.ToggleSetPiece(id))
}

private fun forgePaneSetValue(onAction: (StuffAction) -> Unit, id: Int, value: Int) {
    onAction(StuffAction.SetForgeValue(id, value))
}

private fun forgePaneAddExotic(onAction: (StuffAction) -> Unit, id: Int) {
    onAction(StuffAction.AddForgeExotic(id))
}

private fun forgePaneRemoveExotic(onAction: (StuffAction) -> Unit, id: Int) {
    onAction(StuffAction.RemoveForgeExotic(id))
}

private fun levelPaneSetDraft(onAction: (StuffAction) -> Unit, level: Int) {
    onAction(StuffAction.SetPetLevelDraft(level))
}

private fun runePaneSelect(onAction: (StuffAction) -> Unit, iconId: Int?) {
    // When no rune's iconId equals [iconId], SelectRune is still sent, carrying null.
    val rune = TranscendenceRunes.all.find { it.iconId == iconId }
    onAction(StuffAction.SelectRune(rune))
}

private fun boardMenuNameChanged(name: MutableState<String>, it: String) {
    boardMenuSetName(name, it)
}

private fun pickerPaneSearch(onAction: (StuffAction) -> Unit, query: String) {
    onAction(StuffAction.Search(query))
}

private fun pickerPaneToggleType(onAction: (StuffAction) -> Unit, token: String) {
    onAction(StuffAction.ToggleType(token))
}
