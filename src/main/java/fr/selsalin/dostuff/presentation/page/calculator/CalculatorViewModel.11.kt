/*
 * Pure state reducers for the calculator screen: each takes a CalculatorUiState and returns a
 * changed copy made with copy, leaving the input as it was. They cover editing and searching bans,
 * toggling attack objectives, opening, closing and pinning from the item picker, moving a search
 * through its phases, loading a handed-off build, and merging loaded icons into the state's icon
 * maps. The four picker fields (target, query, results, page) are reset together whenever the
 * picker opens, closes or pins an item.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.page.stuff.PickerFilters

class CalculatorViewModel : MviViewModel<CalculatorAction, CalculatorUiState, CalculatorEvent>() {

    /**
     * Being private, these helpers can only be called from inside CalculatorViewModel.
     */
    private companion object {
        private fun resetState(state: CalculatorUiState) =
            state.copy(pendingBanRemoval = null)

        private fun showBanEditor(state: CalculatorUiState) =
            state.copy(isEditingBans = true)

        private fun searchBannedState(text: String, state: CalculatorUiState) =
            state.copy(banQuery = text)

        /**
         * Matches attacks by kind and identifier, not by object equality. If a matching attack is
         * already selected it is removed and requestError cleared. Otherwise the proposed source
         * must be present in attackSources, or the state comes back unchanged. A non-null blocker
         * result is stored as requestError and nothing is added.
         */
        private fun toggleAttackState(proposed: DamageSource, current: CalculatorUiState): CalculatorUiState {
            current.attacks.firstOrNull {
                it.source.kind == proposed.kind && it.source.identifier == proposed.identifier
            }?.let { existing ->
                return current.copy(attacks = current.attacks - existing, requestError = null)
            }
            val source = current.attackSources.firstOrNull {
                it.kind == proposed.kind && it.identifier == proposed.identifier
            } ?: return current
            DamageObjective.blocker(source)?.let { return current.copy(requestError = it) }
            // Only one weapon attack is kept at a time.
            val kept = if (source.kind == SourceKind.WEAPON) {
                current.attacks.filterNot { it.source.kind == SourceKind.WEAPON }
            } else {
                current.attacks
            }
            return current.copy(attacks = kept + DamageObjective(source), requestError = null)
        }

        private fun openPickerState(position: LoadoutPosition, state: CalculatorUiState): CalculatorUiState =
            state.copy(pickerTarget = position, pickerQuery = "", pickerResults = emptyList(), pickerPage = null)

        private fun closePickerState(state: CalculatorUiState): CalculatorUiState =
            state.copy(pickerTarget = null, pickerQuery = "", pickerResults = emptyList(), pickerPage = null)

        private fun narrowFilters(
            transform: (PickerFilters) -> PickerFilters,
            state: CalculatorUiState,
        ): CalculatorUiState = state.copy(filters = transform(state.filters))

        /**
         * Adding the pair replaces any item already pinned at that position. The picker fields are
         * cleared just as in closePickerState, so pinning also closes the picker.
         */
        private fun pinItem(
            at: LoadoutPosition,
            item: EquipmentItem,
            state: CalculatorUiState,
        ): CalculatorUiState =
            state.copy(
                pinned = state.pinned + (at to item),
                pickerTarget = null,
                pickerQuery = "",
                pickerResults = emptyList(),
                pickerPage = null,
            )

        private fun unpinPosition(position: LoadoutPosition, state: CalculatorUiState): CalculatorUiState =
            state.copy(pinned = state.pinned - position)

        /**
         * Same map update as pinItem, but the picker state is left as it is.
         */
        private fun pinPosition(
            position: LoadoutPosition,
            found: EquipmentItem,
            state: CalculatorUiState,
        ): CalculatorUiState =
            state.copy(pinned = state.pinned + (position to found))

        /**
         * Most fields come from state, but transcendencePolicy is read from current, so the two
         * arguments may be different snapshots. Previous results (best, siblings, comparison) are
         * dropped, generation restarts at 0, and sheetAxis starts on the request's objective.
         */
        private fun launchSearchState(
            request: OptimizationRequest,
            current: CalculatorUiState,
            allowed: Set<BuildAxis>,
            state: CalculatorUiState,
        ) = state.copy(
            phase = CalculatorPhase.Searching(null, null, null),
            best = null,
            siblings = emptyList(),
            generation = 0L,
            request = request,
            sheetAxis = request.objective,
            selectableObjectives = allowed,
            forgePolicy = request.forge,
            transcendencePolicy = current.transcendence,
            comparison = null,
        )

        private fun refreshSheetState(state: CalculatorUiState): CalculatorUiState =
            state.copy(sheet = null)

        /**
         * The stopped phase keeps the best value of the running search together with the build
         * passed in.
         */
        private fun stopSearchState(
            phase: CalculatorPhase.Searching,
            best: BuildDefinition,
            state: CalculatorUiState,
        ) = state.copy(phase = CalculatorPhase.Stopped(phase.bestValue, best))

        private fun cancelSearchState(state: CalculatorUiState) =
            state.copy(phase = CalculatorPhase.Idle)

        /**
         * Replaces the whole pinned map with the build's occupied positions, dropping any item
         * whose id is in bannedItemIds. Pins the state had before the call are not kept.
         */
        private fun consumeHandoffState(build: BuildDefinition, state: CalculatorUiState) =
            state.copy(
                level = build.level,
                characterClass = build.characterClass,
                gender = build.gender,
                pinned = build.loadout.occupied
                    .toMap()
                    .filterValues { item -> item.id !in state.bannedItemIds },
                phase = CalculatorPhase.Idle,
                comparison = null,
            )

        /**
         * Only the phase, generation and comparison are reset; pinned is not changed.
         */
        private fun clearUnpinnedState(state: CalculatorUiState) =
            state.copy(
                phase = CalculatorPhase.Idle,
                generation = 0L,
                comparison = null,
            )

        private fun stopTickerState(state: CalculatorUiState) =
            state.copy(ticker = null)

        /**
         * Adding pairs to a map means a newly loaded icon overwrites an existing entry with the
         * same key.
         */
        private fun appendItemIcons(loaded: List<Pair<ItemType, ByteArray>>, state: CalculatorUiState): CalculatorUiState =
            state.copy(itemIcons = state.itemIcons + loaded)

        /**
         * Unlike the element and slot versions below, null icons are stored here as they are.
         */
        private fun appendCharacteristicIcons(
            loaded: List<Pair<Characteristic, ByteArray?>>,
            state: CalculatorUiState,
        ): CalculatorUiState =
            state.copy(characteristicIcons = state.characteristicIcons + loaded)

        /**
         * Pairs with a null icon are dropped, so a failed load leaves any earlier icon for that
         * element in place.
         */
        private fun appendElementIcons(
            loaded: List<Pair<Element, ByteArray?>>,
            state: CalculatorUiState,
        ): CalculatorUiState =
            state.copy(elementIcons = state.elementIcons + loaded.mapNotNull { (key, icon) -> icon?.let { key to it } })

        private fun appendSlotIcons(loaded: List<Pair<EquipmentSlot, ByteArray?>>, state: CalculatorUiState): CalculatorUiState =
            state.copy(slotIcons = state.slotIcons + loaded.mapNotNull { (key, icon) -> icon?.let { key to it } })

        private fun replaceExternalItems(external: List<Equipment>, state: CalculatorUiState): CalculatorUiState =
            state.copy(externalItems = external)

        val MAXIMUM_WEIGHT: Int

        val ELEMENT_ASSETS: Map<Element, String>

        val SLOT_ASSETS: Map<EquipmentSlot, String>

    }
}
