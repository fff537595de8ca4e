package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.page.stuff.PickerFilters

// Private reducer helpers that apply one calculator action at a time to the UI state
// or to the picker filters.
@Suppress("TooManyFunctions")
class CalculatorViewModel : MviViewModel<CalculatorUiState, CalculatorAction>(CalculatorUiState()) {

    /**
     * Each helper casts its action to one subtype without checking, so the caller must route only
     * the matching action here or a ClassCastException is thrown.
     */
    private companion object {
        const val MINIMUM_VALUE = 1
        const val MAXIMUM_WEIGHT = 5
        const val MIN_LEVEL = 1
        const val MAX_LEVEL = 200
        const val MAX_SCROLLS_PER_100 = 100
        const val MAX_FORGE_WEIGHT = 101
        const val EMPTY = 0

        fun toggleObjectivePicker(state: CalculatorUiState): CalculatorUiState =
            state.copy(isObjectivePickerOpen = !state.isObjectivePickerOpen)

        fun toggleMinimumPicker(state: CalculatorUiState): CalculatorUiState =
            state.copy(isMinimumPickerOpen = !state.isMinimumPickerOpen)

        fun setObjectiveWeight(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val setWeight = action as CalculatorAction.SetWeight
            val objective = current.objective.map {
                if (it.characteristicId == setWeight.characteristicId) {
                    // Weight is clamped to 1..5, so 0 becomes 1 and 9 becomes 5. An id not in the
                    // objective leaves the list unchanged.
                    it.copy(weight = setWeight.weight.coerceIn(1, MAXIMUM_WEIGHT))
                } else it
            }
            return current.copy(objective = objective)
        }

        fun setStrategy(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(strategy = (action as CalculatorAction.SetStrategy).strategy)

        fun toggleMinimum(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val toggle = action as CalculatorAction.ToggleMinimum
            val key = toggle.characteristicId
            // A present key is removed whatever its value; an absent key is added with the
            // starting minimum of 1.
            val minimums = if (current.minimums.containsKey(key)) {
                current.minimums - key
            } else {
                current.minimums + (key to MINIMUM_VALUE)
            }
            return current.copy(minimums = minimums)
        }

        fun setMinimum(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState {
            val set = action as CalculatorAction.SetMinimum
            // The value is stored as given, with no clamping, and overwrites any existing minimum
            // for that characteristic.
            return state.copy(minimums = state.minimums + (set.characteristicId to set.value))
        }

        fun setLevel(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(level = (action as CalculatorAction.SetLevel).level.coerceIn(MIN_LEVEL, MAX_LEVEL))

        fun setCharacterClass(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(characterClass = (action as CalculatorAction.SetCharacterClass).characterClass)

        fun setGender(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(gender = (action as CalculatorAction.SetGender).gender)

        fun setScrollAll(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(scrollAll = (action as CalculatorAction.SetScrollAll).value.coerceIn(EMPTY, MAX_SCROLLS_PER_100))

        fun setAllowSubstitutes(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState =
            current.copy(allowSubstitutes = (action as CalculatorAction.SetAllowSubstitutes).allow)

        fun toggleSubstitutePicker(state: CalculatorUiState): CalculatorUiState =
            state.copy(isSubstitutePickerOpen = !state.isSubstitutePickerOpen)

        fun toggleSubstitute(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val toggle = action as CalculatorAction.ToggleSubstitute
            // Only conditional substitutions can be toggled; any other one leaves the state
            // untouched. Membership relies on the substitution's equality.
            return if (!toggle.substitution.isConditional) current
            else if (current.substitutions.contains(toggle.substitution)) {
                current.copy(substitutions = current.substitutions - toggle.substitution)
            } else {
                current.copy(substitutions = current.substitutions + toggle.substitution)
            }
        }

        fun setForgeMaximumWeight(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            // Clamped to 0..101, so -5 becomes 0 and 150 becomes 101.
            val weight = (action as CalculatorAction.SetForgeMaximumWeight).weight.coerceIn(EMPTY, MAX_FORGE_WEIGHT)
            return current.copy(forge = current.forge.copy(maximumWeight = weight))
        }

        fun setForgeEnabled(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val enabled = (action as CalculatorAction.SetForgeEnabled).enabled
            return current.copy(forge = current.forge.copy(enabled = enabled))
        }

        fun setTranscendenceEnabled(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val enabled = (action as CalculatorAction.SetTranscendenceEnabled).enabled
            // enabled is passed by position, so it sets the first constructor property of the
            // transcendence type; reordering that type's properties changes which field this
            // writes.
            return current.copy(transcendence = current.transcendence.copy(enabled))
        }

        fun setAssumeExternal(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(assumeExternal = (action as CalculatorAction.SetAssumeExternal).assume)

        fun toggleExternalList(state: CalculatorUiState): CalculatorUiState =
            state.copy(isExternalListOpen = !state.isExternalListOpen)

        fun toggleExcluded(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val itemId = (action as CalculatorAction.ToggleExcluded).itemId
            // Every entry with a matching id flips its exclusion, and no match leaves the list as
            // it was.
            val externalItems = current.externalItems.map { if (it.itemId == itemId) it.copy(isExcluded = !it.isExcluded) else it }
            return current.copy(externalItems = externalItems)
        }

        fun search(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(query = (action as CalculatorAction.Search).text)

        fun setLevelFilter(
            action: CalculatorAction,
            filters: PickerFilters,
            levelRange: (Int?, Int?) -> IntRange?
        ): PickerFilters {
            val set = action as CalculatorAction.SetLevelFilter
            // Building the range is left to the supplied function; if it returns null, the level
            // filter is cleared.
            return filters.copy(levelRange = levelRange(set.minimum, set.maximum))
        }

        fun setThreshold(action: CalculatorAction, filters: PickerFilters): PickerFilters {
            val set = action as CalculatorAction.SetThreshold
            // A null, zero or negative minimum removes the threshold for that characteristic
            // instead of storing it; only positive values are kept.
            val minimum = set.minimum?.takeIf { it > 0 }
            val thresholds = if (minimum == null) filters.thresholds - set.characteristicId
            else filters.thresholds + (set.characteristicId to minimum)
            return filters.copy(thresholds = thresholds)
        }

        fun toggleType(slot: EquipmentSlot, action: CalculatorAction, filters: PickerFilters): PickerFilters {
            val type = (action as CalculatorAction.ToggleType).type
            return filters.togglingType(slot, type)
        }

        /**
         * The current filters are ignored; the result is always the default filters.
         */
        fun resetFilters(filters: PickerFilters): PickerFilters = PickerFilters()

        fun setPickerMode(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(pickerMode = (action as CalculatorAction.SetPickerMode).mode)

        fun hoverItem(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(hoveredItemId = (action as CalculatorAction.HoverItem).itemId)

        fun toggleDetail(state: CalculatorUiState): CalculatorUiState =
            state.copy(isDetailOpen = !state.isDetailOpen)
    }
}
