/*
 * Runs one slot's equipment search, built from the current search text and filters, then either
 * stores the ordered candidates and starts loading their icons or stores a readable error message.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.CharacteristicThreshold
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.ItemOrdering
import fr.selsalin.dostuff.presentation.error.DomainErrorText

import kotlinx.coroutines.delay

/**
 * One slot's item search, optionally debounced. Publishes the ordered results and loads their
 * icons, or publishes the error.
 */
internal class ScheduledSearch(
    private val debounce: Boolean,
    private val viewModel: StuffViewModel,
    private val slot: EquipmentSlot,
) {
    suspend fun run() {
        // Filters and text are read only after this optional 180 ms pause, so the query uses the
        // state as it stands when the pause ends.
        if (debounce) delay(180L)
        val filters = viewModel.state.value.filters
        val query = ItemQuery(
            text = viewModel.state.value.searchText,
            slots = mapOf(slot to filters.typesFor(slot)),
            thresholds = filters.thresholds.map { (characteristicId, value) ->
                CharacteristicThreshold(characteristicId, value)
            },
            levelRange = filters.levels,
        )
        when (val outcome = viewModel.searchEquipment(query)) {
            is Outcome.Success -> {
                // Ordering uses the filtered characteristic ids and the state's effect templates,
                // taken from the same filters snapshot that built the query.
                val picker = ItemOrdering.forPicker(
                    items = outcome.value,
                    thresholds = filters.thresholds.keys,
                    templates = viewModel.state.value.effectTemplates,
                )
                viewModel.updateState { it.copy(candidates = picker) }
                // Icons load only after the candidates are published, for that same ordered list.
                viewModel.loadItemIcons(picker)
            }
            is Outcome.Failure -> viewModel.updateState {
                it.copy(errorMessage = DomainErrorText.of(outcome.error))
            }
        }
    }
}
