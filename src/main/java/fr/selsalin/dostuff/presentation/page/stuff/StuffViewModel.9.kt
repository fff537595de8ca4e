package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlin.ranges.coerceIn
import kotlin.collections.plus
import kotlin.collections.emptyList

/**
 * View model of the stuff page.
 */
class StuffViewModel(
    private val computeStats: ComputeBuildStatsUseCase,
) : MviViewModel<StuffAction, StuffUiState>(StuffUiState()) {

    /** [StuffAction.SetPetLevelDraft]: clamps to the item's catalog level range. */
    private fun applyPetLevelDraft(action: StuffAction, current: StuffUiState): StuffUiState {
        // Each missing piece (no open editor, no progression for the item, or no level range)
        // leaves the state unchanged rather than storing an unclamped draft.
        val editor = current.petLevelEditor ?: return current
        val progression = current.progressions[editor.item.id] ?: return current
        val range = progression.levels ?: return current
        // The cast assumes this is only dispatched for SetPetLevelDraft; any other action throws
        // ClassCastException here. With a range of 1..100, a draft of 150 becomes 100 and 0
        // becomes 1.
        return current.copy(
            petLevelEditor = editor.copy(
                level = (action as StuffAction.SetPetLevelDraft).level.coerceIn(range),
            ),
        )
    }

    /** Closes the pet level editor without applying its draft. */
    private fun dismissPetLevelEditor(it: StuffUiState): StuffUiState {
        return it.copy(petLevelEditor = null)
    }

    /** [StuffAction.SetPickerMode]: switches the picker mode. */
    private fun applyPickerMode(action: StuffAction, it: StuffUiState): StuffUiState {
        return it.copy(pickerMode = (action as StuffAction.SetPickerMode).mode)
    }

    /** Dismisses the current notice. */
    private fun dismissNotice(it: StuffUiState): StuffUiState {
        return it.copy(notice = null)
    }

    /** Publishes the resolved stats of the current build. */
    private fun withResolvedStats(it: StuffUiState): StuffUiState {
        return it.copy(stats = resolve(it))
    }

    /** Publishes freshly-read element icons into state, keeping cached ones. */
    private fun withElementIcons(loaded: List<Pair<Element, String>>, it: StuffUiState): StuffUiState {
        return it.copy(elementIcons = it.elementIcons + loaded)
    }

    /** Applies [transform] to the build, recomputes its stats and drops any preview. */
    private fun replaceBuildIn(
        transform: (BuildDefinition) -> BuildDefinition,
        current: StuffUiState,
    ): StuffUiState {
        // Stats are recomputed from the transformed build in the same copy, so build and stats
        // never disagree. The preview is dropped because it was computed against the previous
        // build.
        val build = transform(current.build)
        return current.copy(
            build = build,
            stats = computeStats(build, current.sets, current.effectTemplates, current.progressions),
            previewStats = null,
            previewItemId = null,
        )
    }

    /** Applies [transform] to the picker filters. */
    private fun narrowFilters(
        transform: (PickerFilters) -> PickerFilters,
        it: StuffUiState,
    ): StuffUiState {
        return it.copy(filters = transform(it.filters))
    }

    /** Opens the picker for [slot] with an empty query and no candidates, dropping any preview. */
    private fun openSlotPicker(slot: EquipmentSlot, it: StuffUiState): StuffUiState {
        return it.copy(
            previewStats = null,
            selection = SlotSelection(slot = slot),
            query = "",
            candidates = emptyList(),
        )
    }

    /** Drops the current preview. */
    private fun clearPreview(it: StuffUiState): StuffUiState {
        return it.copy(previewStats = null, previewItemId = null)
    }

    /**
     * Previews one candidate by equipping it alongside the currently equipped items,
     * at the first free position of its slot (0 when none is free).
     */
    private fun previewItemIn(item: EquipmentItem, current: StuffUiState): StuffUiState {
        val slot = item.slot
        // When every position of the slot is taken, the preview equips at position 0. The
        // candidate is equipped on a copy, so the real build is untouched and only previewStats
        // and previewItemId change.
        val position = current.build.loadout.firstFreePosition(slot) ?: 0
        val previewed = current.build.copy(loadout = current.build.loadout.equip(item, position))
        return current.copy(
            previewStats = computeStats(previewed, current.sets, current.effectTemplates, current.progressions),
            previewItemId = item.id,
        )
    }

    /** Selects [item] in its slot and drops any preview. */
    private fun selectForEquip(item: EquipmentItem, it: StuffUiState): StuffUiState {
        return it.copy(previewStats = null, selection = SlotSelection(slot = item.slot, item = item))
    }

    /** Equips [item] at [position] in the build. */
    private fun equipAtPosition(item: EquipmentItem, position: Int?, it: BuildDefinition): BuildDefinition {
        return it.equipping(item, position)
    }

    /** Clears the picker session after equipping. */
    private fun clearCandidates(it: StuffUiState): StuffUiState {
        // The query and candidates are reset so that the next picker opens empty, as
        // openSlotPicker expects.
        return it.copy(selection = null, query = "", candidates = emptyList())
    }

    /** Equips the pending item at the chosen [position]. */
    private fun equipPending(pending: EquipmentItem, position: Int, it: BuildDefinition): BuildDefinition {
        return it.equipping(pending, position)
    }

    /** Clears the picker session once a position has been chosen. */
    private fun clearCandidatesAfterChoice(it: StuffUiState): StuffUiState {
        return it.copy(selection = null, query = "", candidates = emptyList())
    }

    /** Replaces the build with the handed-off one. */
    private fun handoffBuild(build: BuildDefinition, it: BuildDefinition): BuildDefinition {
        return build
    }

    /** Clears the import input and its error once the handed-off build is applied. */
    private fun clearImport(it: StuffUiState): StuffUiState {
        return it.copy(importError = null, importCode = "")
    }

    /** Closes the set-equip editor. */
    private fun closeSetEquipEditor(it: StuffUiState): StuffUiState {
        return it.copy(setEquipEditor = null)
    }

    /** Moves the set-equip editor to [item] with the updated draft and remaining queue. */
    private fun advanceSetEquipEditor(
        editor: SetEquipEditor,
        draft: BuildDefinition,
        queue: List<EquipmentItem>,
        item: EquipmentItem,
        it: StuffUiState,
    ): StuffUiState {
        // The step is reset to 0 so that each item in the queue starts its own walk from the
        // beginning.
        return it.copy(
            setEquipEditor = editor.copy(
                draft = draft,
                queue = queue,
                item = item,
                step = 0,
            ),
        )
    }

    /** Replaces the build with the settled draft. */
    private fun settledBuild(settled: BuildDefinition, it: BuildDefinition): BuildDefinition {
        return settled
    }

    /** Closes the set-equip editor once the walk is settled. */
    private fun finishSetEquipEditor(it: StuffUiState): StuffUiState {
        return it.copy(setEquipEditor = null)
    }

    private fun openForgeEditor(at: LoadoutPosition, item: EquipmentItem, it: StuffUiState): StuffUiState {
        // The draft starts from the forge already stored at this position. The build itself only
        // changes when the draft is written back through withForgeFrom.
        return it.copy(forgeEditor = ForgeEditor(position = at, item = item, draft = it.build.forgeAt(at)))
    }

    /** Applies [transform] to the forge editor's draft. */
    private fun editForgeDraft(transform: (ItemForge, Map<String, Long>) -> ItemForge, current: StuffUiState): StuffUiState {
        // With no forge editor open this is a no-op. The transform also receives the forge
        // naturals from state, so drafts can be checked against them.
        val editor = current.forgeEditor ?: return current
        return current.copy(
            forgeEditor = editor.copy(
                draft = transform(editor.draft, current.forgeNaturals),
            ),
        )
    }

    /** Writes the forge editor's draft into the build at the editor's position. */
    private fun withForgeFrom(editor: ForgeEditor, it: BuildDefinition): BuildDefinition {
        return it.withForge(editor.position, editor.draft)
    }

    /** Closes the forge editor. */
    private fun closeForgeEditor(it: StuffUiState): StuffUiState {
        return it.copy(forgeEditor = null)
    }

    /** Opens the transcendence editor on the item at [at]. */
    private fun openTranscendenceEditor(at: LoadoutPosition, item: EquipmentItem, it: StuffUiState): StuffUiState {
        return it.copy(
            transcendenceEditor = TranscendenceEditor(position = at, item = item, draft = it.build.transcendenceAt(at)),
        )
    }

    /**
     * The starting level is taken as given and is not clamped here. Clamping to the catalog range
     * only happens when a draft is set.
     */
    private fun openPetLevelEditor(item: EquipmentItem, level: Int, it: StuffUiState): StuffUiState {
        return it.copy(petLevelEditor = PetLevelEditor(item, level))
    }

    /** Stores the edited pet level, or null when it equals the catalog maximum. */
    private fun confirmPetLevelBuild(editor: PetLevelEditor, maximum: Int?, it: BuildDefinition): BuildDefinition {
        val level = editor.level
        // The catalog maximum is stored as null. With a maximum of 100, level 100 stores null and
        // 80 stores 80. With no known maximum, the level is always stored as is.
        return it.withPetLevel(if (maximum == null || level != maximum) level else null)
    }

    /** Closes the pet level editor. */
    private fun closePetLevelEditor(it: StuffUiState): StuffUiState {
        return it.copy(petLevelEditor = null)
    }

    private fun withTranscendenceFrom(
        editor: TranscendenceEditor,
        rune: TranscendenceRune,
        it: BuildDefinition,
    ): BuildDefinition {
        // The rune is passed in separately, and the editor only supplies the position it is
        // written to.
        return it.withTranscendence(editor.position, rune)
    }

    /** Closes the transcendence editor. */
    private fun closeTranscendenceEditor(it: StuffUiState): StuffUiState {
        return it.copy(transcendenceEditor = null)
    }

    /** Publishes freshly-loaded item icons into state, keeping cached ones. */
    private fun withItemIcons(loaded: List<Pair<String, String>>, it: StuffUiState): StuffUiState {
        return it.copy(itemIcons = it.itemIcons + loaded)
    }

    /** Publishes freshly-read slot pictures into state, keeping cached ones. */
    private fun withSlotIcons(loaded: List<Pair<EquipmentSlot, String>>, it: StuffUiState): StuffUiState {
        return it.copy(slotIcons = it.slotIcons + loaded)
    }

    /** Publishes freshly-read characteristic pictures into state. */
    private fun withCharacteristicIcons(loaded: List<Pair<String, String>>, it: StuffUiState): StuffUiState {
        return it.copy(characteristicIcons = it.characteristicIcons + loaded)
    }

    private companion object {
        /** Asset path of each element's icon. */
        val ELEMENT_ASSETS: Map<Element, String> = emptyMap()

        /** Asset path of each equipment slot's picture. */
        val SLOT_ASSETS: Map<EquipmentSlot, String> = emptyMap()
    }
}
