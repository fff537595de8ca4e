package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.CharacteristicThreshold
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.ItemOrdering
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import kotlinx.coroutines.delay

/**
 * Runs the picker's search for [slot], after a short delay when [debounce] is set.
 */
internal suspend fun CalculatorViewModel.schedulePickerSearch(debounce: Boolean, slot: EquipmentSlot) {
    // Filters and search text are read after the delay, so the query uses whatever was typed
    // during the wait.
    if (debounce) delay(180L)
    val filters = state.value.filters
    val query = ItemQuery(
        text = state.value.searchText,
        slots = mapOf(slot to filters.typesFor(slot)),
        thresholds = filters.thresholds.map { CharacteristicThreshold(it.key, it.value) },
        levelRange = filters.levels,
    )
    // On failure the previous results stay in place and only the error is set.
    when (val page = searchEquipment(query)) {
        is Outcome.Success -> {
            val items = page.value
                .filterNot { it.id in currentState.bannedItemIds } // banned items never show in the picker
                .let { ItemOrdering.forPicker(it, filters.thresholds.keys, state.value.effectTemplates) }
            updateState { it.copy(candidates = items) }
            loadItemIcons(items) // icons load after the results are shown
        }
        is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(page.error)) }
    }
}
