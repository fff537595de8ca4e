/*
 * Plans crafting for the gear a saved build wears and prices the ingredients that plan needs.
 * Construction starts collection of five flows, each passed to a collector object that receives
 * this view model. Selecting a build runs load, which finds the worn items, gathers their recipes
 * and resources, and computes the plan. It then refreshes prices and fetches artwork. Toggling
 * retained items recomputes the plan from the cached worn, recipes and resources fields, and
 * reprice rebuilds the pricing summary from the cached prices map. Two generation counters let a
 * newer load or price request make an older one's late result be dropped.
 */
package fr.selsalin.dostuff.presentation.page.craft

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.craft.CraftJob
import fr.selsalin.dostuff.domain.model.craft.CraftResource
import fr.selsalin.dostuff.domain.model.craft.Recipe
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.ComputeCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.craft.GetCraftResourcesUseCase
import fr.selsalin.dostuff.domain.usecase.craft.GetRecipesForItemsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.ListCraftJobsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.PriceCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.prices.GetItemPricesUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives the craft planner: builds the craft plan for the worn gear of a saved
 * build, loads the matching artwork and prices the plan's ingredients.
 */
class CraftViewModel(
    private val observeSavedBuilds: ObserveSavedBuildsUseCase,
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val searchEquipment: SearchEquipmentUseCase,
    private val getRecipes: GetRecipesForItemsUseCase,
    private val listCraftJobs: ListCraftJobsUseCase,
    private val getCraftResources: GetCraftResourcesUseCase,
    private val computeCraftPlan: ComputeCraftPlanUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val getPrices: GetItemPricesUseCase,
    private val pricePlan: PriceCraftPlanUseCase,
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val observeUpdates: ObserveCatalogueUpdatesUseCase,
    private val observeLists: ObserveItemListsUseCase,
    /** Followed ingredients are written back here. */
    internal val setListed: SetItemListedUseCase,
) : MviViewModel<CraftUiState, CraftAction>(CraftUiState()) {

    /**
     * start returns early once this is set, so each flow is collected at most once per instance.
     */
    private var started = false

    /** What the current plan was computed from. */
    internal var loadedBuildId: String? = null
    /**
     * Copied from the build's item ids only when a load gets past its staleness check; null before
     * the first such load.
     */
    internal var loadedItemIds: Map<EquipmentSlot, List<Int?>>? = null

    // Lets a newer load win over one still in flight.
    internal var loadGeneration = 0

    /**
     * The three inputs of the last completed load, kept so retain can recompute the plan without
     * fetching again.
     */
    internal var worn: List<EquipmentItem> = emptyList()
    internal var recipes: List<Recipe> = emptyList()
    internal var resources: List<CraftResource> = emptyList()

    /** Prices keyed by resource id, as last received. */
    private var prices: Map<Int, ItemPrice> = emptyMap()

    /**
     * The most recent price request, cancelled when the next refreshPrices begins.
     */
    private var priceJob: Job? = null
    /**
     * Raised on every refreshPrices; a response is applied only if the value it captured still
     * matches.
     */
    private var priceGeneration = 0

    init {
        start()
    }

    /**
     * Each action either edits state directly or edits it and then recomputes the pricing summary.
     */
    override fun onAction(action: CraftAction) {
        when (action) {
            is CraftAction.SelectBuild -> select(action.id)
            is CraftAction.SearchBuilds -> updateState { it.copy(buildQuery = action.text) }
            is CraftAction.Toggle -> retain { retained ->
                if (action.itemId in retained) retained - action.itemId else retained + action.itemId
            }
            is CraftAction.RetainAll -> retain { _ -> recipes.map { it.resultId }.toSet() }
            is CraftAction.RetainNone -> retain { emptySet() }
            is CraftAction.SetOrder -> updateState { it.copy(order = action.order) }
            is CraftAction.SetPriceSource -> {
                // Prices already fetched are reused: only the summary under the new source is
                // recomputed.
                updateState { it.copy(priceSource = action.source) }
                reprice()
            }
            is CraftAction.SetStaleDays -> {
                // Clamped to 0..365, so 400 becomes 365 and -3 becomes 0; null means no staleness
                // cutoff.
                updateState { it.copy(staleDays = action.days?.coerceIn(0, 365)) }
                reprice()
            }
            is CraftAction.Follow -> follow(listOf(action.itemId))
            // Follows only the ingredients whose pricing entry carries a non-null readReason.
            CraftAction.FollowNeeded -> follow(
                state.value.pricing.ingredients.filter { it.readReason != null }.map { it.resourceId },
            )
            // The staleness cutoff is taken from the current time, so a tick moves it forward
            // without asking for new prices.
            CraftAction.Tick -> reprice()
            CraftAction.DismissError -> updateState { it.copy(errorMessage = null) }
        }
    }

    private fun start() {
        if (started) return
        started = true
        viewModelScope.launch { observeSavedBuilds().collect(BuildsCollector(this@CraftViewModel)) }
        // A catalogue arriving late still loads the selected build.
        viewModelScope.launch { observeAvailability().collect(AvailabilityCollector(this@CraftViewModel)) }
        viewModelScope.launch { observePreferences().collect(PreferencesCollector(this@CraftViewModel)) }
        viewModelScope.launch { observeUpdates().collect(PricesRefreshCollector(this@CraftViewModel)) }
        viewModelScope.launch { observeLists().collect(ItemListsCollector(this@CraftViewModel)) }
    }

    /**
     * When this build's plan is already on screen, only the selection is reasserted and nothing is
     * launched.
     */
    private fun select(id: String) {
        // Revisiting the current build with a plan already on screen is not a
        // reload.
        if (id == loadedBuildId && state.value.selectedBuildId == id && state.value.plan != null) {
            updateState { it.copy(selectedBuildId = id) }
            return
        }
        viewModelScope.launch { load(id) }
    }

    internal suspend fun load(id: String) {
        // Each call takes a fresh number; the checks after suspending calls compare against it to
        // drop a load that a newer one replaced.
        val generation = ++loadGeneration
        // Revisiting the build whose plan is already on screen keeps the
        // player's selection.
        val sameBuild = id == loadedBuildId
            && state.value.selectedBuildId == id
            && state.value.plan != null
        // Captured before state is touched, so a reload of the same build can tell which recipes
        // are new.
        val previousRecipes = recipes.map { it.resultId }.toSet()
        updateState {
            if (sameBuild) it.copy(selectedBuildId = id)
            else it.copy(
                selectedBuildId = id,
                items = emptyList(),
                retainedItemIds = emptySet(),
                plan = null,
            )
        }
        // An unknown id returns here with state already cleared, leaving the plan null.
        val build = state.value.builds.find { it.id == id } ?: return
        // Nothing to plan until the catalogue is ready.
        if (!state.value.isCatalogueReady) return

        val items = when (val r = searchEquipment(ItemQuery(gameMasterItems = GameMasterVisibility.INCLUDED))) {
            is Outcome.Success -> r.value
            is Outcome.Failure -> {
                // The error is shown only if no newer load has started meanwhile.
                if (generation == loadGeneration) updateState { it.copy(errorMessage = DomainErrorText.of(r.error)) }
                return
            }
        }
        val byId = items.associateBy { it.id }
        // Walks slots in display order and drops empty slots and ids missing from the catalogue.
        // Duplicates stay, so a ring id worn in two slots reaches the plan twice, while the
        // displayed items are deduplicated below.
        val wornItems = EquipmentSlot.DisplayOrder.flatMap { slot ->
            build.itemIds[slot].orEmpty().filterNotNull().mapNotNull(byId::get)
        }

        // Failures of jobs, recipes or resources fall back to empty lists rather than an error
        // message.
        val jobs = listCraftJobs().getOrNull() ?: emptyList()
        // With no craft jobs, recipes are not requested at all and hasRecipeCatalogue ends up
        // false.
        val recipesTouched = if (jobs.isEmpty()) emptyList()
            else getRecipes(wornItems.map { it.id }.distinct()).getOrNull() ?: emptyList()
        val resourceIds = recipesTouched.flatMap { recipe -> recipe.lines.map { it.ingredientId } }.distinct()
        val resourcesTouched = getCraftResources(resourceIds).getOrNull() ?: emptyList()
        // Checked after every suspending call: a newer load or a changed selection discards this
        // result before any field is written.
        if (generation != loadGeneration || state.value.selectedBuildId != id) return

        loadedBuildId = id
        loadedItemIds = build.itemIds
        worn = wornItems
        recipes = recipesTouched
        resources = resourcesTouched
        val reciped = recipes.map { it.resultId }.toSet()
        // Example: previous recipes {1,2}, retained {1}, new recipes {1,3} gives {1} plus ({1,3}
        // minus {1,2}) = {1,3}; recipe 2 drops out and 3 joins.
        val retained = when (sameBuild) {
            // Only recipes new to the build join the selection.
            true -> state.value.retainedItemIds.intersect(reciped) + (reciped - previousRecipes)
            else -> reciped
        }
        updateState {
            it.copy(
                hasRecipeCatalogue = jobs.isNotEmpty(),
                items = wornItems.distinctBy(EquipmentItem::id),
                retainedItemIds = retained,
                plan = computeCraftPlan(items = wornItems, retainedItemIds = retained, recipes = recipes, resources = resources),
                jobsById = jobs.associateBy(CraftJob::id),
            )
        }
        // Clearing first stops the previous build's prices from being summarised against this
        // plan.
        refreshPrices(clear = true)
        // Artwork arrives after the plan so a recipe is never gated behind
        // something decorative.
        loadArtwork(jobs)
    }

    /**
     * The transform receives the current retained set; the plan is recomputed from cached inputs
     * and then repriced with the prices already held.
     */
    private fun retain(transform: (Set<Int>) -> Set<Int>) {
        val retained = transform(state.value.retainedItemIds)
        updateState {
            it.copy(
                retainedItemIds = retained,
                plan = computeCraftPlan(items = worn, retainedItemIds = retained, recipes = recipes, resources = resources),
            )
        }
        reprice()
    }

    /**
     * Asks the price service about the plan's ingredients again.
     */
    internal fun refreshPrices(clear: Boolean) {
        // A slow answer for last build's ingredients must not land under this
        // build's names.
        priceJob?.cancel()
        val generation = ++priceGeneration
        // With clear, the summary is recomputed at once with no prices, before any response
        // arrives.
        if (clear) {
            prices = emptyMap()
            updateState { it.copy(isPricing = false) }
            reprice()
        }
        // After a clear with no server, prices stay empty and isPricing stays false.
        val server = state.value.server ?: return // No server chosen: no prices to ask for.
        // Ingredients of every recipe are requested, not just retained ones, so toggling retention
        // only reprices from this same map.
        val ids = recipes.flatMap { recipe -> recipe.lines.map { it.ingredientId } }.toSet()
        if (ids.isEmpty()) return

        updateState { it.copy(isPricing = true) }
        priceJob = viewModelScope.launch {
            val result = getPrices(server, ids)
            // A superseded call must not overwrite the one that replaced it.
            if (generation != priceGeneration) return@launch
            when (result) {
                is Outcome.Success -> prices = result.value
                is Outcome.Failure -> {
                    // A failed request empties the prices, so the summary no longer reflects
                    // earlier ones.
                    prices = emptyMap()
                    updateState { it.copy(errorMessage = DomainErrorText.of(result.error)) }
                }
            }
            updateState { it.copy(isPricing = false) }
            reprice()
        }
    }

    /**
     * Re-summarises the plan under the current price source.
     */
    private fun reprice() {
        // Runs inside updateState so the plan, source and staleDays read are the latest state.
        updateState {
            // Example: staleDays 7 gives now minus 604,800,000 ms; 0 gives now; null gives no
            // cutoff.
            val since = it.staleDays?.let { d -> System.currentTimeMillis() - d * DAY_MILLIS }
            it.copy(
                pricing = pricePlan(
                    ingredients = it.plan?.ingredients.orEmpty(),
                    prices = prices,
                    source = it.priceSource,
                    staleBeforeEpochMilli = since,
                ),
            )
        }
    }

    /**
     * Duplicates and ids already in followedIds are removed before the list is handed on.
     */
    private fun follow(ids: List<Int>) {
        // Skip items that are already followed.
        val todo = ids.distinct().filterNot { it in state.value.followedIds }
        viewModelScope.launch { FollowNeededItems(todo, this@CraftViewModel).follow() }
    }

    private suspend fun loadArtwork(jobs: List<CraftJob>) {
        // Icon id 0 and icons already in state are skipped, and each remaining id is requested
        // once.
        val icons = (worn.map { it.iconId } + resources.map { it.iconId })
            .distinct().filter { it != 0 && it !in state.value.icons }
        // Chunked and merged as it lands: a recipe keeps its face in sight
        // while the rest of the icons are still fetching.
        icons.chunked(ICON_CHUNK).forEach { batch ->
            val loaded = batch.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
            }
            // Icons that fail to load are left out; each batch is merged into state as soon as it
            // finishes.
            if (loaded.isNotEmpty()) updateState { it.copy(icons = it.icons + loaded) }
        }

        // Job art is fetched only for jobs used by the loaded recipes, with a positive icon id not
        // already held.
        val neededJobs = recipes.map(Recipe::jobId).toSet()
        val jobArt = jobs
            .filter { it.id in neededJobs && it.iconId > 0 && it.iconId !in state.value.jobIcons }
            .mapNotNull { job -> loadAsset(GameAsset.job(job.iconId)).getOrNull()?.let { job.iconId to it } }
        if (jobArt.isNotEmpty()) updateState { it.copy(jobIcons = it.jobIcons + jobArt) }
    }

    private companion object {
        /**
         * Batch size for icon loading: 200 icons load as batches of 96, 96 and 8.
         */
        const val ICON_CHUNK = 96
        /**
         * 86,400,000 milliseconds, used to turn staleDays into a cutoff time.
         */
        const val DAY_MILLIS = 24L * 60 * 60 * 1000
    }
}
