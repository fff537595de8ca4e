package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentItemsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.pets.LoadPetProgressionsUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

// This file holds one slice of the view model: the set, forge, transcendence and
// pet level flows, which open an editor, change the build and reload icons.
// Members used here that are declared in other slices:
//   private fun replaceBuild(transform: (BuildDefinition) -> BuildDefinition)
//   suspend fun loadItemIcons(items: List<EquipmentItem>)
//   private suspend fun loadIcons(iconIds: List<Int>)
//   private fun resetSetEquip(it: StuffUiState): StuffUiState
//   private fun advanceSetEquipPending(editor: SetEquipEditor, draft: BuildDefinition, queue: List<EquipmentItem>, item: EquipmentItem, it: StuffUiState): StuffUiState
//   private fun settleBuild(settled: BuildDefinition, it: BuildDefinition): BuildDefinition
//   private fun clearSetEquip(it: StuffUiState): StuffUiState
//   private fun openForgeAt(at: LoadoutPosition, item: EquipmentItem, it: StuffUiState): StuffUiState
//   private fun applyForgeEdit(transform: (ItemForge, Map<Int, Int>) -> ItemForge, current: StuffUiState): StuffUiState
//   private fun applyForge(editor: ForgeEditor, it: BuildDefinition): BuildDefinition
//   private fun clearForge(it: StuffUiState): StuffUiState
//   private fun openTranscendenceAt(at: LoadoutPosition, item: EquipmentItem, it: StuffUiState): StuffUiState
//   private fun openPetLevelAt(item: EquipmentItem, level: Int, it: StuffUiState): StuffUiState
//   private fun applyPetLevel(editor: PetLevelEditor, maximum: Int?, it: BuildDefinition): BuildDefinition
//   private fun clearPetLevel(it: StuffUiState): StuffUiState
class StuffViewModel(
    private val getSet: GetEquipmentSetUseCase,
    private val getItems: GetEquipmentItemsUseCase,
    private val computeStats: ComputeBuildStatsUseCase,
    private val loadPetProgressions: LoadPetProgressionsUseCase,
) : MviViewModel<StuffEvent, StuffUiState, StuffEffect>(StuffUiState()) {

    private fun openSetEquip(setId: Int) {
        viewModelScope.launch {
            // A set already cached in state is reused; a failed or empty fetch ends silently.
            val set = state.value.sets[setId] ?: getSet(setId).getOrNull() ?: return@launch
            val items = getItems(set.itemIds).getOrNull().orEmpty()
            // An empty set opens no editor.
            if (items.isEmpty()) return@launch
            loadItemIcons(items)
            // Read after the suspending calls, so this reflects the build when the editor opens;
            // worn items start unselected.
            val worn = state.value.build.loadout.equipped.map { it.id }.toSet()
            updateState { current ->
                val setIds = items.map { it.id }.filterNot { it in worn }.toSet()
                val editor = SetEquipEditor(set = set, items = items, selected = setIds).clamped(worn)
                current.copy(sets = current.sets + (setId to set), setEquip = editor)
            }
        }
    }

    private fun confirmSetEquip() {
        val editor = state.value.setEquip ?: return
        // Worn items are checked again here because the build may have changed since the editor
        // opened.
        val queue = editor.items.filter { it.id in editor.selected && it.id !in wornIds() }
        // Nothing left to equip, so the editor is reset without touching the build.
        if (queue.isEmpty()) {
            updateState { resetSetEquip(it) }
            return
        }
        advanceSetEquip(editor.copy(draft = state.value.build, queue = queue))
    }

    private fun confirmSetPosition() {
        val editor = state.value.setEquip ?: return
        val asking = editor.asking ?: return
        val draft = editor.draft ?: return
        // The asked item goes to the chosen position on the draft, then the rest of the queue
        // resumes.
        advanceSetEquip(editor.copy(draft = draft.equipping(asking, editor.chosenPosition), asking = null))
    }

    private fun advanceSetEquip(editor: SetEquipEditor) {
        var draft = editor.draft ?: return
        var queue = editor.queue
        while (queue.isNotEmpty()) {
            val item = queue.first()
            // The item leaves the queue before its position is checked, so a paused queue holds
            // only the items after the one being asked about.
            queue = queue.drop(1)
            val position = draft.loadout.positionFor(item.slot)
            // No automatic position for this slot: the draft and remaining queue are stored and
            // the flow waits for confirmSetPosition, leaving the real build untouched.
            if (position == null) {
                val pendingDraft = draft
                val pendingQueue = queue
                updateState { advanceSetEquipPending(editor, pendingDraft, pendingQueue, item, it) }
                return
            }
            draft = draft.equipping(item, position)
        }
        val settled = draft
        // The build is replaced once with the whole draft, only after every queued item has a
        // position.
        replaceBuild { settleBuild(settled, it) }
        updateState { clearSetEquip(it) }
    }

    private fun wornIds(): Set<Int> =
        state.value.build.loadout.equipped.map { it.id }.toSet()

    private fun openForge(slot: EquipmentSlot, position: Int) {
        val current = state.value
        val item = current.build.loadout.positionsOf(slot).getOrNull(position) ?: return
        val at = LoadoutPosition(slot, position)
        updateState { openForgeAt(at, item, it) }
    }

    private fun editForge(transform: (ItemForge, Map<Int, Int>) -> ItemForge) {
        updateState { applyForgeEdit(transform, it) }
    }

    private fun confirmForge() {
        val editor = state.value.forgeEditor ?: return

        replaceBuild { applyForge(editor, it) }
        updateState { clearForge(it) }
    }

    private fun openTranscendence(slot: EquipmentSlot, position: Int) {
        val current = state.value
        val item = current.build.loadout.positionsOf(slot).getOrNull(position) ?: return
        val at = LoadoutPosition(slot, position)
        updateState { openTranscendenceAt(at, item, it) }

        // Rune icons load after the editor opens, so the editor can show before they arrive.
        viewModelScope.launch { loadIcons(TranscendenceRunes.all.map { it.iconId }) }
    }

    private fun readPetProgressions() {
        viewModelScope.launch {
            val table = loadPetProgressions().getOrNull() ?: return@launch
            // Stats are recomputed with the new table; a failed load leaves state unchanged.
            updateState { it.copy(stats = computeStats(it.build, it.sets, it.effectTemplates, table), progressions = table) }
        }
    }

    private fun openPetLevel() {
        val current = state.value
        val item = current.build.loadout.positionsOf(EquipmentSlot.PET).firstOrNull() ?: return
        // Without a progression for this pet, no editor opens.
        val progression = current.progressions[item.id] ?: return
        // A missing level defaults to the maximum, then is clamped to the range, e.g. 150 in
        // 1..100 gives 100.
        val level = (current.build.petLevel ?: progression.maximumLevel).coerceIn(progression.levels)
        updateState { openPetLevelAt(item, level, it) }
    }

    private fun confirmPetLevel() {
        val current = state.value
        val editor = current.petLevelEditor ?: return
        // This is null if the progression table no longer has the pet.
        val maximum = current.progressions[editor.item.id]?.maximumLevel
        replaceBuild { applyPetLevel(editor, maximum, it) }
        updateState { clearPetLevel(it) }
    }
}
