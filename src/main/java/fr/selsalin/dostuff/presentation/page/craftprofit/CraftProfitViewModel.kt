/*
 * Loads the job XP catalogue once, keeps only crafting professions, fetches ingredient prices for
 * the selected job's recipes and runs a background comparison that turns catalogue, state and
 * prices into craft opportunities. Control flows from init or a UI action into refresh, which
 * fetches prices, or straight into recompute, whose result then triggers icon loading. The mutable
 * fields data, prices and the three job handles are shared between these steps. Each new price
 * fetch, comparison or icon batch cancels the previous one, so only the latest writes state.
 */
package fr.selsalin.dostuff.presentation.page.craftprofit

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.craftprofit.CraftIngredientQuote
import fr.selsalin.dostuff.domain.model.craftprofit.CraftOpportunity
import fr.selsalin.dostuff.domain.model.jobxp.JobXpData
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient
import fr.selsalin.dostuff.domain.model.jobxp.Profession
import fr.selsalin.dostuff.domain.model.jobxp.XpIngredient
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.character.ObserveCharacterStateUseCase
import fr.selsalin.dostuff.domain.usecase.craftprofit.CompareCraftsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.GetIngredientPricesUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.LoadJobXpDataUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

class CraftProfitViewModel(
    private val loadData: LoadJobXpDataUseCase,
    internal val compare: CompareCraftsUseCase,
    private val getPrices: GetIngredientPricesUseCase,
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val observeUpdates: ObserveCatalogueUpdatesUseCase,
    private val observeCharacter: ObserveCharacterStateUseCase,
    private val observeLists: ObserveItemListsUseCase,
    internal val setListed: SetItemListedUseCase,
    internal val loadAsset: LoadGameAssetUseCase,
    private val dispatchers: DispatcherProvider,
) : MviViewModel<CraftProfitUiState, CraftProfitAction>(CraftProfitUiState()) {
    /**
     * Stays null until the catalogue load succeeds; refresh and recompute return early while it is
     * null.
     */
    private var data: JobXpData? = null
    /**
     * Keyed by item id, covering both recipe results and ingredients. Each refresh replaces the
     * whole map.
     */
    private var prices: Map<Int, PricedIngredient> = emptyMap()
    private var priceJob: Job? = null
    private var comparisonJob: Job? = null
    private var artworkJob: Job? = null
    /**
     * Bumped on every refresh. A finished fetch applies its prices only if its captured generation
     * still matches, so an older response that completes despite cancel cannot overwrite newer
     * prices.
     */
    private var priceGeneration = 0

    init {
        viewModelScope.launch {
            when (val result = loadData()) {
                is Outcome.Success -> {
                    data = result.value
                    val crafting = result.value.professions
                        .filter(Profession::crafts)
                        .sortedWith(ProfessionNameComparator())
                    // Prefers the first profession, in comparator order, for which the character
                    // has a level, then falls back to the first crafting profession; with none,
                    // selectedJobId becomes null.
                    val selected = crafting.firstOrNull { currentState.jobLevels.containsKey(it.id) }
                        ?: crafting.firstOrNull()
                    updateState {
                        it.copy(
                            isLoaded = true,
                            professions = crafting,
                            selectedJobId = selected?.id,
                            items = result.value.items,
                        )
                    }
                    // Runs after the state update because refresh reads selectedJobId and
                    // recompute reads the catalogue from this state.
                    refresh(clear = true)
                    loadJobIcons()
                }

                is Outcome.Failure -> updateState {
                    it.copy(isLoaded = true, errorMessage = DomainErrorText.of(result.error))
                }
            }
        }
        // Each flow is collected in its own coroutine for the lifetime of the view model.
        viewModelScope.launch { observePreferences().collect(PreferencesCollector(this@CraftProfitViewModel)) }
        viewModelScope.launch { observeUpdates().collect(RefreshCollector(this@CraftProfitViewModel)) }
        viewModelScope.launch { observeCharacter().collect(CharacterCollector(this@CraftProfitViewModel)) }
        viewModelScope.launch { observeLists().collect(ListsCollector(this@CraftProfitViewModel)) }
    }

    override fun onAction(action: CraftProfitAction) {
        when (action) {
            is CraftProfitAction.SelectProfession -> {
                // Ids that are not a listed crafting profession are ignored.
                if (currentState.professions.any { it.id == action.id }) {
                    updateState {
                        it.copy(
                            professionQuery = "",
                            selectedJobId = action.id,
                            atMyLevel = it.atMyLevel && it.jobLevels.containsKey(action.id),
                            selectedResultId = null,
                            selectedBatch = null,
                        )
                    }
                    refresh(clear = true)
                }
            }
            is CraftProfitAction.SearchProfessions -> updateState {
                it.copy(professionQuery = action.text)
            }
            is CraftProfitAction.SetMinimumLevel -> {
                // Keeps minimum <= maximum: setting the minimum to 150 while the maximum is 120
                // raises the maximum to 150.
                val level = action.level.coerceIn(1, 200)
                updateState { it.copy(minimumLevel = level, maximumLevel = max(level, it.maximumLevel)) }
                recompute()
            }
            is CraftProfitAction.SetMaximumLevel -> {
                val level = action.level.coerceIn(1, 200)
                // Setting the maximum to 30 while the minimum is 50 lowers the minimum to 30.
                updateState { it.copy(maximumLevel = level, minimumLevel = min(level, it.minimumLevel)) }
                recompute()
            }
            is CraftProfitAction.SetRanking -> {
                updateState { it.copy(ranking = action.ranking) }
                recompute()
            }
            is CraftProfitAction.SetStaleDays -> {
                // Null, zero or negative values clear the filter; 400 becomes 365.
                val days = action.days?.takeIf { it > 0 }?.coerceAtMost(365)
                updateState { it.copy(staleDays = days) }
                recompute()
            }
            is CraftProfitAction.SetReliableOnly -> {
                updateState { it.copy(reliableOnly = action.enabled) }
                recompute()
            }
            is CraftProfitAction.SetAtMyLevel -> {
                updateState { it.copy(atMyLevel = action.enabled) }
                recompute()
            }
            is CraftProfitAction.SelectResult -> {
                // A result is selectable only while it is among the current opportunities.
                if (currentState.opportunities.any { it.resultId == action.id }) {
                    updateState { it.copy(selectedResultId = action.id) }
                    recompute()
                }
            }
            is CraftProfitAction.SetCraftCount -> {
                // A count of 0 becomes 1 and 20000 becomes 9999.
                updateState { it.copy(craftCount = action.count.coerceIn(1, 9_999)) }
                recompute()
            }
            is CraftProfitAction.Follow -> follow(listOf(action.id))
            // Follows every item id that currently has a capture reading.
            CraftProfitAction.FollowNeeded -> follow(currentState.captureReadings.keys.toList())
            // Reruns the comparison against unchanged prices, without fetching new ones.
            CraftProfitAction.Tick -> recompute()
            CraftProfitAction.DismissError -> updateState { it.copy(errorMessage = null) }
        }
    }

    /**
     * With clear set, the old prices are dropped and a comparison runs at once, before the new
     * prices arrive.
     */
    internal fun refresh(clear: Boolean) {
        priceJob?.cancel()
        priceGeneration += 1
        val generation = priceGeneration
        if (clear) {
            prices = emptyMap()
            updateState { it.copy(isRefreshing = false) }
            recompute()
        }
        val current = currentState
        // Without a server, catalogue or recipes for the selected job, no fetch starts. In that
        // case prices stay cleared and isRefreshing stays false.
        val server = current.server ?: return
        val catalogue = data ?: return
        val types = catalogue.recipesByJob?.get(current.selectedJobId) ?: return
        // Recipes with result 10 from items 1 and 2 and result 11 from items 2 and 3 give the set
        // {10, 1, 2, 11, 3}.
        val ids = types.flatMap { listOf(it.resultId) + it.ingredients.map(XpIngredient::itemId) }.toSet()
        updateState { it.copy(isRefreshing = true) }
        priceJob = viewModelScope.launch {
            val result = getPrices(server, ids)
            // A newer request has started since this one was launched.
            if (generation != priceGeneration) return@launch
            // On failure the prices become empty and the error is shown; isRefreshing is reset in
            // both cases.
            when (result) {
                is Outcome.Success -> prices = result.value
                is Outcome.Failure -> {
                    prices = emptyMap()
                    updateState { it.copy(errorMessage = DomainErrorText.of(result.error)) }
                }
            }
            updateState { it.copy(isRefreshing = false) }
            recompute()
        }
    }

    /**
     * Captures state and prices before launching so the background computation works on one
     * consistent view even if state changes meanwhile.
     */
    internal fun recompute() {
        comparisonJob?.cancel()
        val catalogue = data ?: return
        val snapshot = currentState
        val priceSnapshot = prices
        comparisonJob = viewModelScope.launch {
            // The comparison runs on the default dispatcher and returns the opportunity list plus
            // an optional selected batch.
            val (quotes, batch) = withContext(dispatchers.default) {
                recomputeCrafts(catalogue, snapshot, this@CraftProfitViewModel, priceSnapshot)
            }
            updateState {
                it.copy(
                    opportunities = quotes,
                    selectedResultId = batch?.resultId,
                    selectedBatch = batch,
                )
            }
            // Called after the opportunities are written, because loadIcons reads them from
            // currentState.
            loadIcons()
        }
    }

    /**
     * Each call launches its own coroutine, which later calls do not cancel.
     */
    private fun follow(items: List<Int>) {
        viewModelScope.launch {
            FollowJob(items, this@CraftProfitViewModel).run()
        }
    }

    private fun loadIcons() {
        artworkJob?.cancel()
        val current = currentState
        // Item ids come from the opportunities, the selected craft's ingredients and the capture
        // readings. Items missing from the catalogue are skipped, as are icon ids of zero or below
        // and icons already loaded.
        val ids = (current.opportunities.map(CraftOpportunity::resultId) +
            current.selected?.ingredients.orEmpty().map(CraftIngredientQuote::itemId) +
            current.captureReadings.keys)
            .mapNotNull { current.items[it]?.iconId }
            .filter { it > 0 && it !in current.icons }
            .distinct()
        // Replaces any icon batch still running.
        artworkJob = viewModelScope.launch { LoadIconsJob(ids, this@CraftProfitViewModel).run() }
    }

    /**
     * Loads one icon at a time in the caller's coroutine. A failed load is skipped, and each
     * success is added to jobIcons as soon as it arrives.
     */
    private suspend fun loadJobIcons() {
        currentState.professions.map(Profession::iconId).filter { it > 0 }.distinct().forEach { id ->
            loadAsset(GameAsset.job(id)).getOrNull()?.let { bytes -> updateState { it.copy(jobIcons = it.jobIcons + (id to bytes)) } }
        }
    }

    private companion object {
        const val DAY_MILLIS = 86_400_000L
    }
}
