/*
 * Keeps the calculator screen's state and fills it with icon images loaded in the background.
 * Board module icons are decoded into bitmaps, while item icons and type-category icons are stored
 * as raw bytes keyed by icon id. The item and type loaders share the itemIcons map, skip ids it
 * already holds and merge new entries into it. stopTicker cancels both background jobs and resets
 * the launch-related state.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CalculatorViewModel(
    private val repository: GameDataRepository,
    private val boardRepository: fr.selsalin.dostuff.domain.repository.BoardRepository,
    private val buildRepository: fr.selsalin.dostuff.domain.repository.BuildRepository,
    private val slottableEngine: SlottableCatalogEngine,
    private val resolveAntidotes: ResolveAntidotesUseCase,
    private val stuffStatCalculator: StuffStatCalculator,
    private val loadAsset: LoadGameAssetUseCase,
) : MviViewModel<CalculatorUiState, CalculatorUiAction, CalculatorUiEffect>(
    CalculatorUiState(),
) {

    /**
     * Both jobs are cancelled and set back to null together in stopTicker.
     */
    private var tickerJob: Job? = null
    private var usageJob: Job? = null

    private fun stopTicker() {
        tickerJob?.cancel(); tickerJob = null
        usageJob?.cancel(); usageJob = null
        // Clears the effects, charged set and item usage along with isLaunched, so no leftovers
        // from the stopped run remain visible.
        updateState { it.copy(isLaunched = false, stuffEffects = emptySet(), charged = emptySet(), itemUsage = emptyMap()) }
    }

    private fun loadBoardIcons(build: BuildDefinition) {
        viewModelScope.launch {
            // Collect the ids referenced by the build's modules.
            val ids = build.moduleIds()
            val loaded = buildMap {
                for (module in slottableEngine.resolveModules(build)) {
                    // A module whose bytes throw or decode to null gets no map entry, so it counts
                    // as missing.
                    runCatching { android.graphics.BitmapFactory.decodeByteArray(module.iconBytes, 0, module.iconBytes.size) }.getOrNull()?.let { put(module.id, it) }
                }
            }
            // Replaces boardIcons as a whole; for example, 5 module ids with 4 decoded bitmaps
            // sets boardIconsIncomplete to true.
            updateState { it.copy(boardIcons = loaded, boardIconsIncomplete = loaded.size < ids.size) }
        }
    }

    private suspend fun loadItemIcons(items: List<EquipmentItem>) {
        // Only fetch icons missing from the state, in chunks of 96.
        val missing = items.map { it.iconId }.distinct().filterNot { it in state.value.itemIcons }
        // State is updated after each chunk, so 200 missing ids give chunks of 96, 96 and 8 and up
        // to three updates; failed loads are dropped.
        missing.chunked(96).forEach { chunk ->
            val loaded = chunk.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { bytes -> iconId to bytes }
            }
            if (loaded.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + loaded) }
        }
    }

    // Loads the type-category icons of the given slot's types.
    private fun loadTypeIcons(slot: EquipmentSlot) {
        viewModelScope.launch {
            // Types with no TYPE_ICONS entry are skipped.
            val wanted = state.value.slotTypes
                .filter { it.slot == slot }
                .mapNotNull { StuffLabels.TYPE_ICONS[it.name] }
                .distinct()
                .filter { it !in state.value.itemIcons }
            if (wanted.isEmpty()) return@launch
            val loaded = wanted.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { bytes -> iconId to bytes }
            }
            // Merges into the existing map, so earlier icons are kept.
            if (loaded.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + loaded) }
        }
    }

}
