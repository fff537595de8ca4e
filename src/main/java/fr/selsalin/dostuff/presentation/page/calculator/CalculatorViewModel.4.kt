package fr.selsalin.dostuff.presentation.page.calculator

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.LoadEncyclopediaFacetsUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.page.stuff.PickerFilters
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.ranges.IntRange

class CalculatorViewModel(
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listSetNames: ListSetNamesUseCase,
    private val loadFacets: LoadEncyclopediaFacetsUseCase,
) : MviViewModel<CalculatorUiState, CalculatorEffect>(CalculatorUiState()) {

    private var pickerJob: Job? = null

    fun onCatalogueReady() {
        viewModelScope.launch {
            // The loads run one after another, and a failed one is skipped while the rest still
            // run.
            listCharacteristics(false).getOrNull()?.let { chars ->
                updateState { it.copy(characteristics = chars) }
                loadCharacteristicIcons(chars.filter { it.hasIcon })
            }
            loadSlotIcons()
            loadElementIcons()
            listEffectTemplates().getOrNull()?.let { templates ->
                updateState { it.copy(effectTemplates = templates) }
                // The sheet is refreshed only once effect templates are loaded; if that call
                // fails, no refresh happens here.
                refreshSheet()
            }
            listSetNames().getOrNull()?.let { names -> updateState { it.copy(setNames = names) } }
            loadFacets().getOrNull()?.let { facets -> updateState { it.copy(slotTypes = facets.slotTypes) } }
            loadExternalItems()
        }
    }

    private fun openPicker(position: LoadoutPosition) {
        // Opening the position already being picked acts as a toggle and closes it.
        if (state.value.picking == position) return closePicker()
        updateState { it.copy(picking = position) }
        loadTypeIcons(position.slot)
        schedulePickerSearch(debounce = false)
    }

    private fun closePicker() {
        // Cancels any running search so it cannot fill in results after the picker has closed.
        pickerJob?.cancel()
        updateState { it.copy(picking = null) }
    }

    private fun narrow(transform: (PickerFilters) -> PickerFilters) {
        updateState { it.copy(pickerFilters = transform(it.pickerFilters)) }
        schedulePickerSearch(debounce = false)
    }

    // Le filtre de niveau du picker : une borne nulle ⇒ bornée au plafond (200) ou au plancher (1).
    private fun levelRange(min: Int?, max: Int?): IntRange? {
        val lo = min?.coerceAtLeast(1)
        val hi = max?.coerceAtMost(200)
        // With neither bound set there is no level filter at all, rather than 1..200.
        if (lo == null && hi == null) return null
        val start = lo ?: 1
        val end = hi ?: 200
        // A reversed pair is swapped rather than rejected: min 80, max 30 gives 30..80, and min
        // null, max 50 gives 1..50.
        return if (start <= end) start..end else end..start
    }

    private fun schedulePickerSearch(debounce: Boolean) {
        val position = state.value.picking ?: return
        // A position without a slot never triggers a search.
        val slot = position.slot ?: return
        // Cancelling first keeps only the latest search alive, so a slower earlier one cannot
        // overwrite newer results.
        pickerJob?.cancel()
        pickerJob = viewModelScope.launch { pickerSearch(debounce, slot) }
    }

    /**
     * Explicit "check this item" from the picker — an additional pick stored as a PIN at the
     * picked position. Bans still prevail.
     */
    private fun pin(item: EquipmentItem) {
        val position = state.value.picking ?: return
        // An item from another slot, or one on the ban list, is ignored without any feedback.
        if (item.slot != position.slot || item.id in currentState.bannedItemIds) return
        updateState { it.copy(pinned = it.pinned + (position to item)) }
        refreshSheet()
    }

    private fun togglePin(position: LoadoutPosition) {
        val state = state.value
        // Un-pin.
        if (position in state.pinned) {
            updateState { it.copy(pinned = it.pinned - position) }
            refreshSheet()
            return
        }
        // Pin : mémoriser l'item affiché.
        val item = state.boardBuild?.loadout?.positionsOf(position.slot)?.getOrNull(position.index)
            ?: return
        if (item.id in state.bannedItemIds) return // un pin n'outrepasse pas la liste d'oukazes
        updateState { it.copy(pinned = it.pinned + (position to item)) }
        refreshSheet()
    }

}
