package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.character.CharacterState
import fr.selsalin.dostuff.domain.model.jobxp.JobXpData
import fr.selsalin.dostuff.domain.model.jobxp.LevelingPlan
import fr.selsalin.dostuff.domain.model.jobxp.PlanOptions
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient
import fr.selsalin.dostuff.domain.model.jobxp.XpRecipe
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.character.ObserveCharacterStateUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.BuildLevelingPlanUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.GetIngredientPricesUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.LoadJobXpDataUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Driver of the "XP métier" page. It loads the job XP data, keeps the recipes, prices and item
 * weights of the selected profession, and recomputes the [LevelingPlan] from [XpMetierUiState]
 * unless the plan is locked.
 */
class XpMetierViewModel(
    private val loadJobXpData: LoadJobXpDataUseCase,
    private val buildLevelingPlan: BuildLevelingPlanUseCase,
    private val getIngredientPrices: GetIngredientPricesUseCase,
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val observeCatalogueUpdates: ObserveCatalogueUpdatesUseCase,
    private val observeCharacterState: ObserveCharacterStateUseCase,
    internal val setItemListed: SetItemListedUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val observeLists: ObserveItemListsUseCase,
) : MviViewModel<XpMetierUiState, XpMetierAction>(XpMetierUiState()) {

    private var started = false
    private var data: JobXpData? = null
    private var recipes: List<XpRecipe> = emptyList()
    private var prices: Map<Int, PricedIngredient> = emptyMap()
    private var priceJob: Job? = null

    /**
     * Generation counter guarding the price fetch. [refresh] cancels [priceJob] and bumps this
     * before launching a new fetch, and the fetch only applies its result when its snapshot
     * still matches — so a late price fetch never overwrites the result of a newer one.
     */
    private var priceGeneration = 0
    private var weights: Map<Int, Int> = emptyMap()

    /** The active server from the preferences, used by [refresh]. */
    internal var server: GameServer? = null

    /** The imported character state; it backs the pre-fill in [applyCharacter]. */
    internal var character: CharacterState = CharacterState()

    init {
        start()
    }

    override fun onAction(action: XpMetierAction) {
        when (action) {
            is XpMetierAction.SelectProfession -> selectProfession(action.jobId)
            is XpMetierAction.SearchProfessions -> updateState { it.copy(professionQuery = action.text) }
            is XpMetierAction.SetCurrentLevel -> {
                val level = action.level.coerceIn(0, currentState.maximumLevel)
                updateState {
                    // Picking a LEVEL snaps the XP to that level's floor.
                    it.copy(currentLevel = level, currentXp = floorAt(level).toInt())
                }
                recompute()
            }
            is XpMetierAction.SetCurrentXp -> {
                // Total XP is capped at the floor of the maximum level, and the level is then
                // derived from that XP.
                val xp = (action.xp ?: 0).coerceIn(0, floorAt(currentState.maximumLevel).toInt())
                updateState { it.copy(currentLevel = levelForXp(xp.toLong()), currentXp = xp) }
                recompute()
            }
            is XpMetierAction.SetTargetLevel -> {
                updateState { it.copy(targetLevel = action.level.coerceIn(0, it.maximumLevel)) }
                recompute()
            }
            is XpMetierAction.SetObjective -> {
                updateState { it.copy(objective = action.objective) }
                recompute()
            }
            is XpMetierAction.SetUsePrices -> {
                updateState { it.copy(usePrices = action.enabled) }
                recompute()
            }
            is XpMetierAction.SetReliableOnly -> {
                updateState { it.copy(reliableOnly = action.enabled) }
                recompute()
            }
            is XpMetierAction.SetPodBudget -> {
                // Zero or a negative value clears the budget instead of storing it.
                updateState { it.copy(podBudget = action.pods?.takeIf { it > 0 }) }
                recompute()
            }
            is XpMetierAction.SetMaxPerResource -> {
                updateState { it.copy(maxPerResource = action.max?.takeIf { it > 0 }) }
                recompute()
            }
            is XpMetierAction.SetCaptureStaleDays -> {
                updateState { it.copy(captureStaleDays = action.days?.takeIf { it > 0 }) }
                recompute()
            }

            is XpMetierAction.SetPlanLocked -> {
                updateState { it.copy(planLocked = action.locked) }
                if (action.locked) {
                    // Freeze: stop any in-flight price refresh so the locked plan can't be
                    // rewritten underneath the player.
                    priceJob?.cancel()
                    // The bump also covers a fetch that has already returned, because cancel only
                    // takes effect at a suspension point and the fetch re-checks the generation
                    // before writing.
                    priceGeneration++
                } else {
                    // Unlock rebuilds the plan from the current inputs and resumes automatic pricing.
                    recompute()
                    refresh()
                }
            }
            is XpMetierAction.Capture -> follow(listOf(action.itemId))
            // Without a plan, nothing is listed.
            XpMetierAction.CaptureNeeded -> follow(currentState.plan?.captureSuggestions?.map { it.itemId }.orEmpty())
            XpMetierAction.DismissError -> updateState { it.copy(errorMessage = null) }
        }
    }

    // --- Initial load -------------------------------------------------------------------------

    private fun start() {
        // This guard makes a second call a no-op, so the collectors below are started once.
        if (started) return
        started = true

        viewModelScope.launch {
            when (val loaded = loadJobXpData()) {
                is Outcome.Success -> {
                    data = loaded.value
                    weights = loaded.value.items.mapValues { it.value.weight }
                    updateState {
                        it.copy(
                            isLoaded = true,
                            professions = loaded.value.professions,
                            itemsById = loaded.value.items,
                        )
                    }
                    // The profession icons load in their own coroutine.
                    viewModelScope.launch { loadIconsOnStart() }
                    // Default to the first craftable profession so the wizard opens ready.
                    loaded.value.professions.firstOrNull { it.crafts }?.let { selectProfession(it.id) }
                }
                is Outcome.Failure ->
                    updateState { it.copy(isLoaded = true, errorMessage = DomainErrorText.of(loaded.error)) }
            }
        }

        // The selected server drives the price fetch; a server change re-fetches.
        viewModelScope.launch { observePreferences().collect(XpMetierPreferencesCollector(this@XpMetierViewModel)) }
        // A catalogue update re-fetches the prices.
        viewModelScope.launch { observeCatalogueUpdates().collect(XpMetierRefreshCollector(this@XpMetierViewModel)) }
        // A change to the item lists updates the followed ids.
        viewModelScope.launch { observeLists().collect(XpMetierListsCollector(this@XpMetierViewModel)) }
        // A new character import pre-fills the selected profession.
        viewModelScope.launch { observeCharacterState().collect(XpMetierCharacterCollector(this@XpMetierViewModel)) }
    }

    /** Marks the given item ids as followed. */
    private fun follow(ids: List<Int>) {
        // Ids are listed one after another inside a single coroutine.
        viewModelScope.launch { followIds(ids) }
    }

    /**
     * Pre-fill from the imported character: the selected profession's level becomes the
     * character level and, unless the plan is locked, the starting level and XP; the POD budget
     * takes the character's carry maximum.
     */
    internal fun applyCharacter() {
        // No selected profession, or none in the import, clears the character level and leaves the
        // starting values as they are.
        val job = currentState.selectedJobId?.let { character.jobs[it] }

        updateState { state ->
            var next = state.copy(liveLevel = job?.level)
            if (job != null && !state.planLocked) {
                next = next.copy(currentLevel = job.level, currentXp = job.experience.toInt())
            }
            // The PODS default seeds only while the field is still empty, so a player edit
            // always wins over the imported carry maximum.
            if (character.maxPods != null && state.podBudget == null) {
                next = next.copy(podBudget = character.maxPods)
            }
            next
        }
    }

    // --- Profession --------------------------------------------------------------------------

    private fun selectProfession(jobId: Int) {
        // A fresh profession clears the search, unlocks and drops the previous plan.
        updateState {
            it.copy(
                professionQuery = "",
                selectedJobId = jobId,
                planLocked = false,
                plan = null,
            )
        }
        // Recipes are swapped before refresh, which prices the ids taken from them.
        recipes = data?.recipesByJob?.get(jobId).orEmpty()
        applyCharacter()
        // The new profession's recipes need their own prices.
        refresh(clear = true)
    }

    // --- Prices ------------------------------------------------------------------------------

    internal fun refresh(clear: Boolean = false) {
        // The generation is bumped before the early returns below, so even a refresh that fetches
        // nothing still voids any fetch already in flight.
        priceJob?.cancel()
        // Generation guard: cancel any in-flight fetch (above) and bump, so that pass writes
        // nothing once this refresh has started.
        priceGeneration++
        val generation = priceGeneration
        // Prices are emptied and the plan rebuilt at once, so a new profession is never planned
        // with the previous profession's prices while its own are loading.
        if (clear) {
            prices = emptyMap()
            recompute()
        }
        if (currentState.planLocked) return
        // The server stays null until preferences first emit; that emission calls refresh again.
        val chosenServer = server ?: return
        val jobId = currentState.selectedJobId ?: return
        // Price every ingredient and result of the profession's recipes.
        val unionIds = recipes.flatMap { r -> r.ingredients.map { it.itemId } + r.resultId }.toSet()
        // A profession with no recipes fetches nothing and keeps the prices as they are.
        if (unionIds.isEmpty()) return

        priceJob = viewModelScope.launch {
            val result = getIngredientPrices(chosenServer, unionIds)
            // Drop a stale write: a newer fetch superseded this one, or the server or
            // profession selection is no longer current.
            if (generation != priceGeneration ||
                chosenServer != server ||
                jobId != currentState.selectedJobId
            ) return@launch
            // A failed fetch leaves an empty price map, and the plan is rebuilt without prices
            // rather than kept.
            prices = result.getOrNull() ?: emptyMap()
            recompute()
        }
    }

    // --- Recompute the plan ------------------------------------------------------------------

    internal fun recompute() {
        // Without loaded data or a selected profession, or while the plan is locked, the plan is
        // left untouched; this is what keeps a locked plan frozen against list, character and
        // price changes.
        val loaded = data ?: return
        val s = currentState
        if (s.selectedJobId == null || s.planLocked) return

        // The planner gets the XP gained inside the current level, not the total: with a floor of
        // 1000 at the current level and 1250 total XP it receives 250, and a total below the floor
        // gives 0. A stale-days value becomes a cutoff timestamp, now minus days × DAY_MILLIS.
        val plan = buildLevelingPlan(
            s.currentLevel,
            (s.currentXp - floorAt(s.currentLevel)).coerceAtLeast(0),
            s.targetLevel,
            recipes,
            PlanOptions(s.objective, s.usePrices, s.reliableOnly),
            prices,
            loaded.experienceFloor,
            weights,
            s.podBudget,
            s.captureStaleDays?.let { System.currentTimeMillis() - it * DAY_MILLIS },
            s.maxPerResource,
        )
        updateState { it.copy(plan = plan) }
        viewModelScope.launch { loadPlanIcons(plan) }
    }

    /** Loads the missing item icons of [plan], in chunks of [ICON_CHUNK]. */
    private suspend fun loadPlanIcons(plan: LevelingPlan) {
        val needed = buildSet {
            plan.segments.forEach { add(it.resultId) }
            plan.ingredients.forEach { add(it.itemId) }
            plan.captureSuggestions.forEach { add(it.itemId) }
        }
        // Icon id 0 is skipped, and ids already held in the state are filtered out when the list
        // is built.
        val toLoad = needed.mapNotNull { id -> data?.items?.get(id)?.iconId }
            .filter { it != 0 && it !in currentState.icons }
            .distinct()
        // The state is updated once per chunk rather than once per icon.
        for (chunk in toLoad.chunked(ICON_CHUNK)) {
            // An asset that fails to load is dropped and stays missing, so a later call tries it
            // again.
            val decoded = chunk.mapNotNull { id -> loadAsset(GameAsset.item(id)).getOrNull()?.let { id to it } }
            if (decoded.isNotEmpty()) updateState { it.copy(icons = it.icons + decoded) }
        }
    }

    /** Loads the missing profession icons, in chunks of [ICON_CHUNK]. */
    internal suspend fun loadProfessionIcons() {
        // Only positive icon ids are requested.
        val toLoad = (data?.professions ?: emptyList())
            .map { it.iconId }
            .filter { it > 0 && it !in currentState.jobIcons }
            .distinct()
        for (chunk in toLoad.chunked(ICON_CHUNK)) {
            val decoded = chunk.mapNotNull { id -> loadAsset(GameAsset.job(id)).getOrNull()?.let { id to it } }
            if (decoded.isNotEmpty()) updateState { it.copy(jobIcons = it.jobIcons + decoded) }
        }
    }

    // --- XP math -----------------------------------------------------------------------------

    /** Total XP at the start of [level]; 0 before the table loads. */
    private fun floorAt(level: Int): Long {
        val table = data?.experienceFloor ?: return 0L
        // Out-of-range levels read the nearest end of the table. An empty table makes coerceIn
        // throw, since the range 0..-1 is empty.
        return table[level.coerceIn(0, table.size - 1)]
    }

    /** The level a TOTAL xp amount puts the player at (highest floor it reached). */
    private fun levelForXp(xp: Long): Int {
        val table = data?.experienceFloor ?: return 0
        // With ascending floors [0, 100, 300], 250 XP gives level 1. When no floor is at or below
        // xp, indexOfLast gives -1, which becomes level 0.
        return table.indexOfLast { it <= xp }.coerceAtLeast(0)
    }

    private companion object {
        /** Icons loaded per state update. */
        const val ICON_CHUNK = 96

        /**
         * 24 × 60 × 60 × 1000 ms; three stale days move the cutoff back 259,200,000 ms.
         */
        const val DAY_MILLIS = 86_400_000L
    }
}
