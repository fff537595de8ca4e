package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildLoadout
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import java.util.UUID

/**
 * Every equipment slot starts mapped to an empty list, so lookups by slot find an entry before
 * anything is equipped.
 */
class StuffViewModel(
    private val loadAsset: LoadGameAssetUseCase,
) : MviViewModel<StuffUiState, StuffAction>(
    StuffUiState(equipment = EquipmentSlot.entries.associateWith { emptyList() }),
) {
    /** Loads characteristic icons in chunks of 96 and publishes every chunk that yielded at least one icon. */
    private suspend fun loadCharacteristicIcons(characteristics: List<Characteristic>) {
        // A load whose result is empty (getOrNull gives null) is skipped without error. That icon
        // is simply missing from the published chunk.
        characteristics.chunked(96).forEach { chunk ->
            val new = buildList { chunk.forEach { c -> loadAsset(GameAsset.characteristic(c.asset)).getOrNull()?.let { add(c.id to it) } } }
            if (new.isNotEmpty()) updateState { it.withCharacteristicIcons(new) }
        }
    }

    private fun newIdentity(): String = UUID.randomUUID().toString()

    private fun applyLevelFilter(action: StuffAction, f: PickerFilters) = f.copy(levels = levelRange((action as StuffAction.SetLevelFilter).minimum, action.maximum))
    // With no set equip in progress the state is returned unchanged. Toggling takes the currently
    // worn ids into account.
    private fun toggleSetPiece(action: StuffAction, s: StuffUiState) =
        s.setEquip?.let { s.copy(setEquip = it.toggling((action as StuffAction.ToggleSetPiece).itemId, wornIds())) } ?: s

    // Each helper casts the action unchecked. Passing any other StuffAction subtype throws
    // ClassCastException, so callers must route by type first.
    private companion object {
        private fun applyLevel(action: StuffAction, b: BuildDefinition) = b.withLevel((action as StuffAction.SetLevel).level)
        private fun applyCharacterClass(action: StuffAction, b: BuildDefinition) = b.copy(characterClass = (action as StuffAction.SetCharacterClass).characterClass)
        private fun applyGender(action: StuffAction, b: BuildDefinition) = b.copy(gender = (action as StuffAction.SetGender).gender)
        private fun applyScroll(action: StuffAction, b: BuildDefinition) = b.withScroll((action as StuffAction.SetScroll).primary, action.value)
        private fun applyAllocation(action: StuffAction, b: BuildDefinition) = b.withAllocation((action as StuffAction.SetAllocation).primary, action.value)
        private fun applyForgemagic(action: StuffAction, b: BuildDefinition) = b.withForgemagic((action as StuffAction.SetForgemagic).characteristicId, action.value)
        private fun applyMaxScrolls(b: BuildDefinition) = PrimaryCharacteristic.entries.fold(b) { acc, primary -> acc.withScroll(primary, 100) }
        private fun clearScrolls(b: BuildDefinition) = b.copy(scrolls = emptyMap())
        /**
         * Scrolls, level, class and gender survive this reset.
         */
        private fun resetLoadout(b: BuildDefinition) = b.copy(allocations = emptyMap(), forgemagic = emptyMap(), loadout = BuildLoadout.empty)
        /**
         * Only level, class and gender carry over; everything else falls back to BuildDefinition
         * defaults.
         */
        private fun resetBuild(b: BuildDefinition) = BuildDefinition(b.level, b.characterClass, b.gender)
        private fun applyThreshold(action: StuffAction, f: PickerFilters): PickerFilters {
            val item = action as StuffAction.SetThreshold
            // A missing or non-positive minimum removes the threshold.
            val minimum = item.minimum?.takeIf { it > 0 }
            // Thresholds are keyed by characteristic id. Minimum 15 sets or replaces the entry,
            // while 0, a negative value or null removes it.
            return f.copy(thresholds = if (minimum == null) f.thresholds - item.characteristicId else f.thresholds + (item.characteristicId to minimum))
        }
        private fun toggleTypeFilter(slot: EquipmentSlot, action: StuffAction, f: PickerFilters) =
            f.togglingType(slot, (action as StuffAction.ToggleType).type)
        private fun resetFilters(): PickerFilters = PickerFilters()
        /**
         * Closing the search also closes the picker and drops the selected item.
         */
        private fun clearSearch(s: StuffUiState) = s.copy(pickerSlot = null, pickerPosition = null, searchText = "", results = emptyList(), selectedItem = null)
        private fun setSearch(action: StuffAction, s: StuffUiState) = s.copy(searchText = (action as StuffAction.Search).text)
        private fun unequip(action: StuffAction, b: BuildDefinition) = b.unequipping((action as StuffAction.Unequip).slot, action.position)
        private fun clearSetEquip(s: StuffUiState) = s.copy(setEquip = null)
        private fun chooseSetPosition(action: StuffAction, s: StuffUiState) =
            s.setEquip?.let { s.copy(setEquip = it.copy(position = (action as StuffAction.ChooseSetPosition).position)) } ?: s
        /**
         * An id found among the item's naturals is edited as a roll of that stat. Any other id is
         * treated as an exotic.
         */
        private fun setForgeValue(action: StuffAction, forge: ItemForge, naturals: Map<Int, *>) =
            (action as StuffAction.SetForgeValue).let { a ->
                if (a.characteristicId in naturals) forge.withRoll(a.characteristicId, a.value, naturals)
                else forge.withExotic(a.characteristicId, a.value, naturals)
            }
        /**
         * A newly added exotic always starts at value 1.
         */
        private fun addForgeExotic(action: StuffAction, forge: ItemForge, naturals: Map<Int, *>) =
            forge.withExotic((action as StuffAction.AddForgeExotic).characteristicId, 1, naturals)
        /**
         * The naturals argument is unused here; it only keeps the signature aligned with the other
         * forge helpers.
         */
        private fun removeForgeExotic(action: StuffAction, forge: ItemForge, @Suppress("UNUSED_PARAMETER") naturals: Map<Int, *>) =
            forge.withoutExotic((action as StuffAction.RemoveForgeExotic).characteristicId)
        private fun resetCurrent(s: StuffUiState) = s.copy(forgeEditor = null)
        private fun selectRune(action: StuffAction, s: StuffUiState) =
            s.transcendenceEditor?.let { s.copy(transcendenceEditor = it.copy(rune = (action as StuffAction.SelectRune).rune)) } ?: s
        private fun clearTranscendenceEditor(s: StuffUiState) = s.copy(transcendenceEditor = null)
        private fun removeTranscendence(action: StuffAction, b: BuildDefinition) =
            (action as StuffAction.RemoveTranscendence).let { b.withTranscendence(LoadoutPosition(it.slot, it.position), null) }
        private fun clearForge(action: StuffAction, b: BuildDefinition) =
            (action as StuffAction.ClearForge).let { b.withForge(LoadoutPosition(it.slot, it.position), ItemForge.none) }
    }
}
