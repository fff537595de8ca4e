/*
 * Backs the build optimizer page as an MVI view model. Each CalculatorAction goes through
 * onAction: most cases are pure reducers in the companion object applied with updateState, and the
 * rest start coroutines in viewModelScope that call the domain use cases and write their results
 * back into CalculatorUiState. start, run once from init, wires long-lived collectors for item
 * lists, catalogue readiness, preferences, availability, attack sources and the figure look. A
 * search builds an OptimizationRequest from the state and runs three jobs side by side: an
 * elapsed-time ticker, a machine usage collector and the optimizer flow. Pins, bans and the shown
 * build feed refreshSheet, and icon loaders fill byte maps in the state in the background.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildLoadout
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.optimize.AllocationMode
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective
import fr.selsalin.dostuff.domain.model.optimize.ForgeTieBreak
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.SearchExport
import fr.selsalin.dostuff.domain.model.optimize.StatSubstitution
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.navigation.HandoffSlot
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeights
import fr.selsalin.dostuff.domain.usecase.about.ObserveMachineUsageUseCase
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentItemsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.LoadEncyclopediaFacetsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.figure.ComposeFigureLookUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ClearItemListUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.optimize.ExportSearchUseCase
import fr.selsalin.dostuff.domain.usecase.optimize.OptimizeBuildUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListCastableSpellsUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.page.stuff.PickerFilters
import kotlinx.coroutines.Job

/**
 * Dependencies marked internal rather than private can be reached by code in the same module
 * outside this class body, such as the helper objects built here with this view model. The state
 * starts as a default CalculatorUiState.
 */
class CalculatorViewModel(
    private val observeItemLists: ObserveItemListsUseCase,
    private val setItemListed: SetItemListedUseCase,
    private val clearItemList: ClearItemListUseCase,
    private val optimize: OptimizeBuildUseCase,
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val synchronize: SynchronizeEncyclopediaUseCase,
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listSetNames: ListSetNamesUseCase,
    internal val searchEquipment: SearchEquipmentUseCase,
    private val loadFacets: LoadEncyclopediaFacetsUseCase,
    internal val getSet: GetEquipmentSetUseCase,
    internal val getItems: GetEquipmentItemsUseCase,
    internal val loadAsset: LoadGameAssetUseCase,
    internal val saveBuild: SaveBuildUseCase,
    private val exportSearch: ExportSearchUseCase,
    internal val computeStats: ComputeBuildStatsUseCase,
    private val observeMachineUsage: ObserveMachineUsageUseCase,
    private val handoff: BuildHandoff,
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val loadFigureCatalog: LoadFigureCatalogUseCase,
    internal val composeFigureLook: ComposeFigureLookUseCase,
    internal val loadFigure: LoadFigureUseCase,
    internal val listCastableSpells: ListCastableSpellsUseCase,
) : MviViewModel<CalculatorUiState, CalculatorAction>(CalculatorUiState()) {

    /**
     * Holds the latest ban-list text search; searchBanned cancels it before starting a new one, so
     * only the newest query can finish.
     */
    private var banSearchJob: Job? = null

    /**
     * The running optimizer collection, which cancelSearch cancels.
     */
    private var searchJob: Job? = null

    /**
     * Pending picker search; each new scheduling, and closing the picker, cancels it.
     */
    private var pickerJob: Job? = null

    /**
     * Writes the elapsed time every TICK_MILLIS during a search; stopTicker cancels it and clears
     * the reference.
     */
    private var tickerJob: Job? = null

    /**
     * Collects machine usage during a search and is stopped together with the ticker.
     */
    private var usageJob: Job? = null

    /**
     * Figure and portrait loads are replaced, not queued: each reload cancels the older job before
     * launching its own.
     */
    private var figureJob: Job? = null
    private var portraitJob: Job? = null

    /**
     * Makes start idempotent, so the collectors are never launched twice.
     */
    private var started = false
    internal var seeded = false

    /**
     * start runs from the constructor, so the collectors are live as soon as the view model
     * exists.
     */
    init {
        start()
    }

    override fun onAction(action: CalculatorAction) {
        // Each branch is either a pure reducer run through updateState or a method that also
        // starts or cancels coroutines. ClearBanned reuses editBans with a null id to mean the
        // whole list.
        when (action) {
            is CalculatorAction.SetBanned ->
                editBans(action.itemId, action.banned)
            CalculatorAction.ClearBanned -> editBans(null, false)
            is CalculatorAction.SearchBanned ->
                searchBanned(action.text)
            // Only starts the catalogue synchronisation; its outcome is not read here.
            CalculatorAction.Synchronize -> fillCatalogue()
            CalculatorAction.ConsumeHandoff -> consumeHandoff()
            is CalculatorAction.ToggleAttack -> toggleAttack(action.source)
            CalculatorAction.ClearAttacks -> updateState { it.copy(attacks = emptyList()) }
            is CalculatorAction.ToggleObjective -> updateState { onActionToggleObjective(action, it) }
            is CalculatorAction.MoveObjective -> updateState { onActionMoveObjective(action, it) }
            CalculatorAction.ToggleObjectivePicker -> updateState { toggleObjectivePicker(it) }
            CalculatorAction.ToggleMinimumPicker -> updateState { toggleMinimumPicker(it) }
            is CalculatorAction.SetWeight -> updateState { setObjectiveWeight(action, it) }
            is CalculatorAction.SetStrategy -> updateState { setStrategy(action, it) }
            is CalculatorAction.ToggleMinimum -> updateState { toggleMinimum(action, it) }
            is CalculatorAction.SetMinimum -> updateState { setMinimum(action, it) }
            is CalculatorAction.SetLevel -> updateState { setLevel(action, it) }
            is CalculatorAction.SetCharacterClass -> {
                // A class change reloads the figure but not the portraits, since
                // loadClassPortraits already covers every class for the current gender.
                updateState { setCharacterClass(action, it) }
                loadClassFigure()
            }
            is CalculatorAction.SetGender -> {
                updateState { setGender(action, it) }
                // Portraits and figure depend on the gender, so both are reloaded.
                loadClassPortraits()
                loadClassFigure()
            }
            is CalculatorAction.SetScrollAll -> updateState { setScrollAll(action, it) }
            is CalculatorAction.SetAllowSubstitutes -> updateState { setAllowSubstitutes(action, it) }
            CalculatorAction.ToggleSubstitutePicker -> updateState { toggleSubstitutePicker(it) }
            is CalculatorAction.ToggleSubstitute -> updateState { toggleSubstitute(action, it) }
            is CalculatorAction.SetForgeMaximumWeight -> updateState { setForgeMaximumWeight(action, it) }
            is CalculatorAction.SetForgeEnabled -> updateState { setForgeEnabled(action, it) }
            is CalculatorAction.SetTranscendenceEnabled -> updateState { setTranscendenceEnabled(action, it) }
            is CalculatorAction.SetAssumeExternal -> updateState { setAssumeExternal(action, it) }
            CalculatorAction.ToggleExternalList -> updateState { toggleExternalList(it) }
            is CalculatorAction.ToggleExcluded -> updateState { toggleExcluded(action, it) }
            is CalculatorAction.OpenPicker -> openPicker(action.position)
            CalculatorAction.ClosePicker -> closePicker()
            is CalculatorAction.Search -> {
                // The query is stored before the search is scheduled, with the debounce delay.
                updateState { search(action, it) }
                schedulePickerSearch(true)
            }
            is CalculatorAction.SetLevelFilter -> narrow { setLevelFilter(action, it, ::levelRange) }
            is CalculatorAction.SetThreshold -> narrow { setThreshold(action, it) }
            is CalculatorAction.ToggleType -> {
                // Types are toggled per slot, so the action is ignored while no picker is open.
                state.value.picking?.slot?.let { slot -> narrow { f -> toggleType(slot, action, f) } }
            }
            CalculatorAction.ClearFilters -> narrow { resetFilters(it) }
            is CalculatorAction.SetPickerMode -> updateState { setPickerMode(action, it) }
            is CalculatorAction.HoverItem -> updateState {
                // Hover events that arrive with no open picker are dropped, and hovering the already
                // hovered item returns the same state, so no new state is emitted.
                if (it.picking == null || it.hoveredItemId == action.itemId) it else hoverItem(action, it)
            }
            is CalculatorAction.Pin -> pin(action.item)
            is CalculatorAction.TogglePin -> togglePin(action.position)
            is CalculatorAction.PinSet -> pinSet(action.setId)
            // Launch, Cancel, SaveResult, ExportSearch, OpenInStuff and ClearUnpinnedSlots each
            // check the phase or the shown build themselves, and do nothing when it does not fit.
            CalculatorAction.Launch -> launchSearch()
            CalculatorAction.Cancel -> cancelSearch()
            CalculatorAction.SaveResult -> saveResult()
            CalculatorAction.ExportSearch -> keepSearchForBenchmark()
            CalculatorAction.OpenInStuff -> openInStuff()
            CalculatorAction.ClearUnpinnedSlots -> clearUnpinnedSlots()
            CalculatorAction.ToggleDetail -> updateState { toggleDetail(it) }
            CalculatorAction.DismissError ->
                updateState { it.copy(errorMessage = null) }
        }
    }

    /**
     * Moves one line to a new index and shifts the lines between. For [A, B, C] with from 0 and to
     * 2, removing A leaves [B, C], and inserting it at 2 gives [B, C, A]. An out-of-range index,
     * or equal indexes, return the same list.
     */
    private fun List<ObjectiveLine>.moved(from: Int, to: Int): List<ObjectiveLine> {
        if (from !in indices || to !in indices || from == to) return this
        val result = toMutableList()
        result.add(to, result.removeAt(from))
        return result
    }

    /**
     * The item-lists collector reruns applyCatalogue whenever either the lists or the readiness
     * flag changes, because combine emits on each side once both sides have a value.
     * distinctUntilChanged keeps repeated readiness values from triggering it again.
     */
    private fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            // Each item-lists emission is paired with whether the catalogue is ready yet.
            observeItemLists()
                .combine(state.catalogueReady().distinctUntilChanged(), ::pairListsWithReady)
                .collect { applyCatalogue(it) }
        }
        // Portraits and figure load for the starting class and gender right away; later changes
        // reload them from onAction and consumeHandoff.
        loadClassPortraits()
        loadClassFigure()
        followFigureLook()
        followAttackSources()
        // Preferences and availability are collected for the view model's lifetime by collector
        // objects that receive this instance.
        viewModelScope.launch { observePreferences().collect(PreferencesCollector(this@CalculatorViewModel)) }
        viewModelScope.launch { observeAvailability().collect(AvailabilityCollector(this@CalculatorViewModel)) }
    }

    /**
     * Refuses to edit while a search runs or while another edit is in flight, so at most one edit
     * runs at a time. isEditingBans is set before the coroutine starts, and commitBans clears it
     * on both outcomes.
     */
    private fun editBans(itemId: Int?, banned: Boolean) {
        val current = currentState
        if (current.isSearching || current.isEditingBans) return
        updateState { it.copy(isEditingBans = true, errorMessage = null) }
        viewModelScope.launch { commitBans(itemId, banned) }
    }

    // A null itemId clears the whole banned list; otherwise the single item is (un)banned.
    private suspend fun commitBans(itemId: Int?, banned: Boolean) {
        // On success the state takes the returned banned set and drops every pin whose item is now
        // banned, so a pin never outlives a ban.
        when (val result = if (itemId == null) clearItemList(ItemList.BANNED) else setItemListed(ItemList.BANNED, itemId, banned)) {
            is Outcome.Success -> updateState {
                it.copy(
                    bannedItemIds = result.value.banned,
                    isEditingBans = false,
                    pinned = it.pinned.filterValues { item -> item.id !in result.value.banned },
                )
            }
            is Outcome.Failure -> updateState {
                it.copy(
                    isEditingBans = false,
                    errorMessage = DomainErrorText.of(result.error),
                )
            }
        }
        // Runs after both outcomes, once the editing flag has been cleared.
        refreshSheet()
    }

    /**
     * The query text is stored before the search starts, and the previous search job is cancelled,
     * so searchBannedText only completes for the newest text.
     */
    internal fun searchBanned(text: String) {
        banSearchJob?.cancel()
        updateState { it.copy(banQuery = text) }
        banSearchJob = viewModelScope.launch { searchBannedText(text) }
    }

    private fun toggleAttack(proposed: DamageSource) {
        updateState { toggleAttackState(proposed, it) }
    }

    /**
     * Reloads the attack catalogue whenever the availability, the class or the level changes;
     * collectLatest drops a load still running for an older context.
     */
    private fun followAttackSources() {
        // One loader instance serves every context that AttackSourcesMapFlow emits.
        val loader = CalculatorAttackSourcesLoader(this)
        viewModelScope.launch {
            AttackSourcesMapFlow(state).distinctUntilChanged().collectLatest { loader(it) }
        }
    }

    /**
     * Keeps the figure's look in sync with the current build, using the loaded
     * figure catalog. The look is distinct-until-changed, so unrelated state
     * updates don't rebuild it.
     */
    private fun followFigureLook() {
        // If the figure catalog fails to load, the coroutine returns, and the look is not followed
        // for the rest of this view model's lifetime.
        viewModelScope.launch {
            val catalog =
                loadFigureCatalog().getOrNull()
                    ?: run { return@launch }
            FigureLookMapFlow(state, this@CalculatorViewModel, catalog)
                .distinctUntilChanged()
                .collect(FigureLookCollector(this@CalculatorViewModel))
        }
    }

    /** The current state as a build definition, with every slot position filled from [CalculatorUiState.itemAt]. */
    fun figureBuild(current: CalculatorUiState): BuildDefinition
            = BuildDefinition(
        level = current.level,
        characterClass = current.characterClass,
        gender = current.gender,
        loadout = BuildLoadout(EquipmentSlot.entries.associateWith { slot ->
            List(slot.capacity) { index -> current.itemAt(LoadoutPosition(slot, index)) }
        }),
    )

    /**
     * Runs the catalogue-dependent loads one after another in a single coroutine. A failed step is
     * skipped without stopping the later ones. The sheet is refreshed only once effect templates
     * are in the state, and slot types must be stored before loadTypeIcons can find anything for a
     * picker.
     */
    fun onCatalogueReady() {
        viewModelScope.launch {
            listCharacteristics(false).getOrNull()?.let { chars ->
                updateState { it.copy(characteristics = chars) }
                loadCharacteristicIcons(chars.filter { it.hasIcon })
            }
            loadSlotIcons()
            loadElementIcons()
            listEffectTemplates().getOrNull()?.let { templates ->
                updateState { it.copy(effectTemplates = templates) }
                refreshSheet()
            }
            listSetNames().getOrNull()?.let { names -> updateState { it.copy(setNames = names) } }
            loadFacets().getOrNull()?.let { facets -> updateState { it.copy(slotTypes = facets.slotTypes) } }
            loadExternalItems()
        }
    }

    /**
     * Opening the position that is already open closes it instead. Otherwise the slot's type icons
     * are fetched and the first search runs without debounce.
     */
    private fun openPicker(position: LoadoutPosition) {
        if (state.value.picking == position) return closePicker()
        updateState { it.copy(picking = position) }
        loadTypeIcons(position.slot)
        schedulePickerSearch(debounce = false)
    }

    private fun closePicker() {
        // Cancelling stops any pending picker search before the picker is cleared.
        pickerJob?.cancel()
        updateState { it.copy(picking = null) }
    }

    private fun narrow(transform: (PickerFilters) -> PickerFilters) {
        // The filters are stored first, and the search is then rescheduled without the debounce
        // that typed text gets.
        updateState { it.copy(filters = transform(it.filters)) }
        schedulePickerSearch(debounce = false)
    }

    // Le filtre de niveau du picker : une borne nulle ⇒ bornée au plafond (200) ou au plancher (1).
    private fun levelRange(min: Int?, max: Int?): IntRange? {
        val lo = min?.coerceAtLeast(1)
        val hi = max?.coerceAtMost(200)
        if (lo == null && hi == null) return null
        val start = lo ?: 1
        val end = hi ?: 200
        return if (start <= end) start..end else end..start
    }

    /**
     * Does nothing when no picker is open. The slot is read now and handed to the suspending
     * overload, and any previous picker job is cancelled so only the latest request runs.
     */
    private fun schedulePickerSearch(debounce: Boolean) {
        val position = state.value.picking ?: return
        val slot = position.slot
        pickerJob?.cancel()
        pickerJob = viewModelScope.launch { schedulePickerSearch(debounce, slot) }
    }

    /**
     * Explicit "check this item" from the picker — an additional pick stored as a PIN at the
     * picked position. Bans still prevail.
     */
    private fun pin(item: EquipmentItem) {
        val position = state.value.picking ?: return
        // Items for another slot, and items on the ban list, are ignored. Adding to the map
        // replaces any pin already at that position.
        if (item.slot != position.slot || item.id in currentState.bannedItemIds) return
        updateState { it.copy(pinned = it.pinned + (position to item)) }
        // Pinning also closes the picker, so the board shows the new pin.
        closePicker()
        refreshSheet()
    }

    /**
     * Removes an existing pin at the position, or else pins the item the board build currently
     * shows at the same slot and index. With no board build, or an empty position, nothing
     * happens.
     */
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

    // Pins the non-banned items of a set into the loadout, at most slot.capacity per slot,
    // replacing any existing pins of the same items.
    private fun pinSet(setId: Int) {
        viewModelScope.launch {
            // A failed set lookup ends silently, and a failed item fetch becomes an empty list,
            // which also ends the call.
            val set = getSet(setId).getOrNull() ?: return@launch
            val fetched = getItems(set.itemIds).getOrNull().orEmpty()
            // The ban list is read after the fetch, so bans recorded in the meantime are still
            // honoured.
            val items = fetched.filterNot { it.id in currentState.bannedItemIds }
            if (items.isEmpty()) return@launch
            loadItemIcons(items)
            // Items are grouped by slot and indexed from 0. If a slot's capacity is 2 and the set
            // has three items for it, only the first two are pinned, at indexes 0 and 1, replacing
            // any pins already at those positions.
            val pins = items
                .groupBy { it.slot }
                .flatMap { (slot, slotItems) ->
                    slotItems.take(slot.capacity)
                        .mapIndexed { index, item -> LoadoutPosition(slot, index) to item }
                }
            // Pins of the same item ids elsewhere are removed first, so one item is never pinned
            // at its old position and its new one at once.
            val movedIds = pins.map { it.second.id }.toSet()
            updateState { current ->
                current.copy(pinned = current.pinned.filterValues { it.id !in movedIds } + pins)
            }
            refreshSheet()
        }
    }

    private fun fillCatalogue() {
        viewModelScope.launch { synchronize() }
    }

    private fun launchSearch() {
        val current = state.value
        // Refuses to start while a search runs, before the item lists load, or during a ban edit.
        // A search also needs an objective or at least one attack, and when attacks are chosen it
        // waits until the attack sources finish loading.
        if (state.value.isSearching || !current.itemListsLoaded || current.isEditingBans) return
        if (current.objective.isEmpty() && current.attacks.isEmpty()) return
        if (current.attacks.isNotEmpty() && current.attacksLoading) return

        // Substitutions are sent only when the user allows them; otherwise the pool is empty.
        val pool = if (current.allowSubstitutes) current.substitutions else emptySet()
        // Every primary characteristic gets the same scroll value. Exclusions merge the externally
        // excluded items with the ban list, and pins on banned items are dropped, so bans win over
        // pins in the request. The forge tie-break is always MOST_STATISTICS, whatever the state
        // holds.
        val request = OptimizationRequest(
            objective = current.objective,
            strategy = current.strategy,
            minimums = current.minimums, substitutions = pool, level = current.level,
            characterClass = current.characterClass, gender = current.gender,
            scrolled = PrimaryCharacteristic.entries.associateWith { current.scrollAll },
            allocationMode = AllocationMode.OPTIMIZED,
            assumeExternalSatisfied = current.assumeExternal,
            excludedItemIds = current.externalItems.filter { it.isExcluded }.map { it.itemId }.toSet() +
                current.bannedItemIds,
            pinnedItemIds = current.pinnedItemIds.filterValues { it !in current.bannedItemIds },
            forge = current.forge.copy(tieBreak = ForgeTieBreak.MOST_STATISTICS),
            transcendence = current.transcendence,
            attacks = current.attacks,
        )
        // current is the snapshot taken before this update, and the request was built from it.
        updateState { launchSearchState(request, current, pool, it) }

        // The ticker and the result collector share this start time, so both measure from the same
        // instant.
        val startedAt = System.currentTimeMillis()
        // Runs until stopTicker cancels it. With TICK_MILLIS at 100, the elapsed time shown
        // advances in steps of about a tenth of a second.
        tickerJob = viewModelScope.launch {
            while (isActive) {
                delay(TICK_MILLIS)
                updateState { it.copy(elapsedMillis = System.currentTimeMillis() - startedAt) }
            }
        }
        usageJob = viewModelScope.launch { observeMachineUsage().collect(MachineUsageCollector(this@CalculatorViewModel)) }
        searchJob = viewModelScope.launch {
            optimize(request).collect(SearchUpdateCollector(this@CalculatorViewModel, startedAt))
        }
    }

    /**
     * Exports the last asked request with its outcome, but only for a Proven, Stopped or
     * Infeasible phase. A proven result carries the solver's own time and candidate count, while a
     * stopped or infeasible search uses the elapsed time and zero candidates.
     */
    private fun keepSearchForBenchmark() {
        val current = state.value
        val request = current.askedRequest ?: return
        val record = when (val phase = current.phase) {
            is CalculatorPhase.Proven -> SearchExport(
                request, phase.result.objectiveValue, true,
                phase.result.solveMillis, phase.result.candidateCount,
            )
            is CalculatorPhase.Stopped -> SearchExport(
                request, phase.bestValue, false, current.elapsedMillis, 0,
            )
            // An infeasible search is recorded as proven, without a value.
            CalculatorPhase.Infeasible -> SearchExport(request, null, true, current.elapsedMillis, 0)
            else -> return
        }
        // On success the export location is kept in exportedTo; on failure it becomes the error
        // message.
        viewModelScope.launch {
            when (val recorded = exportSearch(record)) {
                is Outcome.Success -> updateState { it.copy(exportedTo = recorded.value) }
                is Outcome.Failure ->
                    updateState { it.copy(errorMessage = DomainErrorText.of(recorded.error)) }
            }
        }
    }

    /**
     * With no shown build the stats are cleared at once; otherwise the suspending overload
     * recomputes them for that build in a new coroutine. Edits to pins, bans, results and handoffs
     * call this afterwards.
     */
    internal fun refreshSheet() {
        val current = state.value
        val build = current.shownBuild ?: run {
            updateState { refreshSheetState(it) }
            return
        }
        viewModelScope.launch { refreshSheet(build) }
    }

    /**
     * Only acts in the Searching phase. The optimizer and ticker are stopped first. If the search
     * had already found a build with a value, that build becomes a Stopped result with its icons
     * and sheet; otherwise the page returns to Idle.
     */
    private fun cancelSearch() {
        val searching = state.value.phase as? CalculatorPhase.Searching ?: return
        searchJob?.cancel()
        stopTicker()
        val stoppedEarly = searching.bestBuild
        if (stoppedEarly != null && searching.bestValue != null) {
            loadBoardIcons(stoppedEarly)
            updateState { stopSearchState(searching, stoppedEarly, it) }
            refreshSheet()
        } else {
            updateState { cancelSearchState(it) }
        }
    }

    /**
     * Needs a shown build; the suspending overload receives the state snapshot and the build taken
     * here.
     */
    private fun saveResult() {
        val current = state.value
        val build = current.shownBuild ?: return
        viewModelScope.launch { saveResult(current, build) }
    }

    /**
     * Leaves the shown build in the TO_STUFF handoff slot; nothing happens without one.
     */
    private fun openInStuff() {
        val build = state.value.shownBuild ?: return
        handoff.leave(HandoffSlot.TO_STUFF, build)
    }

    /**
     * Takes the build left for this page, if there is one, and makes it the new starting point.
     * Portraits and figure are reloaded because the class or gender may have changed, and the
     * board icons and the sheet follow the new pins.
     */
    private fun consumeHandoff() {
        val build = handoff.take(HandoffSlot.TO_CALCULATOR) ?: return
        updateState { consumeHandoffState(build, it) }
        loadBoardIcons(build)
        loadClassPortraits()
        loadClassFigure()
        refreshSheet()
    }

    /**
     * Only acts once a search has a result, either Proven or Stopped; other phases are left alone.
     */
    private fun clearUnpinnedSlots() {
        val phase = state.value.phase
        if (phase !is CalculatorPhase.Proven && phase !is CalculatorPhase.Stopped) return
        updateState { clearUnpinnedState(it) }
        refreshSheet()
    }

    /**
     * Cancels the ticker and the machine usage collector together and nulls both references;
     * searchJob is not touched here.
     */
    internal fun stopTicker() {
        tickerJob?.cancel(); tickerJob = null
        usageJob?.cancel(); usageJob = null
    }

    /** Fetches the icons of [build]'s board in the background. */
    internal fun loadBoardIcons(build: BuildDefinition) {
        viewModelScope.launch { loadBoardIconsInBackground(build) }
    }

    internal suspend fun loadItemIcons(items: List<EquipmentItem>) {
        // Only fetch icons missing from the state, in chunks of ICON_CHUNK.
        val missing = items.map { it.iconId }.distinct().filterNot { it in state.value.itemIcons }
        // Duplicate ids are removed first. For example, 200 missing ids load in chunks of 96, 96
        // and 8, with one state update per chunk that loaded anything. Icons whose load fails are
        // skipped, and stay missing, so a later call tries them again.
        missing.chunked(ICON_CHUNK).forEach { chunk ->
            val loaded = chunk.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { bytes -> iconId to bytes }
            }
            if (loaded.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + loaded) }
        }
    }

    // Loads the type-category icons of the given slot's types.
    private fun loadTypeIcons(slot: EquipmentSlot) {
        viewModelScope.launch {
            // Slot types come from the facets loaded in onCatalogueReady. A type name with no
            // entry in StuffLabels.TYPE_ICONS has no icon, and icons already held are skipped. The
            // results share the itemIcons map with item icons, keyed by icon id.
            val wanted = state.value.slotTypes
                .filter { it.slot == slot }
                .mapNotNull { StuffLabels.TYPE_ICONS[it.name] }
                .distinct()
                .filter { it !in state.value.itemIcons }
            if (wanted.isEmpty()) return@launch
            val loaded = wanted.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { bytes -> iconId to bytes }
            }
            if (loaded.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + loaded) }
        }
    }

    /**
     * Keys each loaded icon by characteristic id. Failed loads are dropped, and existing entries
     * are kept, except that a new load for the same id replaces the old one.
     */
    private suspend fun loadCharacteristicIcons(
        characteristics: List<Characteristic>
    ) {
        val loaded = characteristics.mapNotNull { characteristic ->
            loadAsset(GameAsset.characteristic(characteristic.asset)).getOrNull()?.let { bytes ->
                characteristic.id to bytes
            }
        }
        if (loaded.isNotEmpty()) {
            updateState { state ->
                state.copy(
                    characteristicIcons = state.characteristicIcons + loaded
                )
            }
        }
    }

    /**
     * Fetches one icon per ELEMENT_ASSETS entry through the characteristic asset kind, and merges
     * the successes into elementIcons.
     */
    private suspend fun loadElementIcons() {
        val loaded = ELEMENT_ASSETS.mapNotNull { (element, asset) ->
            loadAsset(GameAsset.characteristic(asset)).getOrNull()?.let { bytes ->
                element to bytes
            }
        }

        if (loaded.isNotEmpty()) {
            updateState { state ->
                state.copy(
                    elementIcons = state.elementIcons + loaded
                )
            }
        }
    }

    /**
     * Follows the same pattern for slot icons, but through GameAsset.ui; a slot absent from
     * SLOT_ASSETS never gets an icon.
     */
    private suspend fun loadSlotIcons() {
        val loaded = SLOT_ASSETS.mapNotNull { (slot, asset) ->
            loadAsset(GameAsset.ui(asset)).getOrNull()?.let { bytes ->
                slot to bytes
            }
        }

        if (loaded.isNotEmpty()) {
            updateState { state ->
                state.copy(
                    slotIcons = state.slotIcons + loaded
                )
            }
        }
    }

    /** Load the head portrait of every breed for the current gender. */
    private fun loadClassPortraits() {
        // The map is replaced rather than merged, so after a gender change it holds only that
        // gender's portraits, and a class whose head fails to load is missing from it. If every
        // load fails, the old map stays.
        portraitJob?.cancel()
        portraitJob = viewModelScope.launch {
            val female = state.value.gender == Gender.FEMALE
            val portraits = CharacterClass.entries.mapNotNull { character ->
                loadAsset(GameAsset.classHead(character.breedId, female))
                    .getOrNull()?.let { bytes -> character.breedId to bytes }
            }
            if (portraits.isNotEmpty()) {
                updateState { it.copy(classIcons = portraits.toMap()) }
            }
        }
    }

    /** Load the figure and the emblem of the current class. */
    private fun loadClassFigure() {
        // When both illustrations fail, the figure is written as null, and a failed emblem is
        // written as null too, so the previous class's images do not linger.
        figureJob?.cancel()
        figureJob = viewModelScope.launch {
            val breedId = state.value.characterClass.breedId
            val female = state.value.gender == Gender.FEMALE
            // Prefers the full-body illustration and falls back to the head portrait.
            val figure = (loadAsset(GameAsset.classBody(breedId, female)).getOrNull()
                ?: loadAsset(GameAsset.classHead(breedId, female)).getOrNull())
            val emblem = loadAsset(GameAsset.classSymbol(breedId)).getOrNull()
            updateState { it.copy(figure = figure, emblem = emblem) }
        }
    }

    /** Load the catalog items whose condition depends on an external context for the toggles. */
    private suspend fun loadExternalItems() {
        // Searches with a default ItemQuery and keeps the items whose condition CalculatorLabels
        // reports as external, sorted by name, each starting as not excluded. A failed search
        // writes an empty list, which replaces any earlier entries.
        searchEquipment(ItemQuery())
            .getOrNull()
            .orEmpty()
            .filter { CalculatorLabels.hasExternalCondition(it.condition) }
            .sortedBy { it.name }
            .map { ExternalItem(it.id, it.name, CalculatorLabels.externalDetail(it.condition), false) }
            .let { external -> updateState { it.copy(externalItems = external) } }
    }

    /**
     * Toggles by characteristic id. A present line is removed; an absent one is appended last,
     * with the default weight for that id under current.defaults.objectiveWeighting.
     */
    private fun onActionToggleObjective(
        action: CalculatorAction.ToggleObjective,
        current: CalculatorUiState,
    ): CalculatorUiState {
        val present = current.objective.any { it.characteristicId == action.characteristicId }
        val objective = if (present) {
            current.objective.filterNot { it.characteristicId == action.characteristicId }
        } else {
            current.objective + ObjectiveLine(
                action.characteristicId,
                ObjectiveWeights.defaultFor(action.characteristicId, current.defaults.objectiveWeighting),
            )
        }
        return current.copy(objective = objective)
    }

    /**
     * Reorders through moved, so invalid indexes leave the objective as it was.
     */
    private fun onActionMoveObjective(
        action: CalculatorAction.MoveObjective,
        current: CalculatorUiState,
    ) = current.copy(objective = current.objective.moved(action.from, action.to))

    /**
     * Each reducer helper casts its action to one subtype without checking, so the caller must
     * route only the matching action here or a ClassCastException is thrown.
     */
    private companion object {
        // Period of the elapsed-time ticker during a search.
        const val TICK_MILLIS = 100L
        const val DEBOUNCE_MILLIS = 180L
        // Number of item icons fetched before each state update in loadItemIcons.
        const val ICON_CHUNK = 96
        // Upper bound for objective weights in setObjectiveWeight; the lower bound is 1.
        val MAXIMUM_WEIGHT = ObjectiveWeights.MAXIMUM

        // Asset name for each element icon, passed unchanged to GameAsset.characteristic and
        // stored in elementIcons under the element.
        val ELEMENT_ASSETS: Map<Element, String> = mapOf(
            Element.NEUTRAL to "tx_neutral",
            Element.EARTH to "tx_strength",
            Element.FIRE to "tx_intelligence",
            Element.WATER to "tx_chance",
            Element.AIR to "tx_agility",
        )
        // Asset name for each of the ten slots listed, loaded through GameAsset.ui and stored in
        // slotIcons under the slot.
        val SLOT_ASSETS: Map<EquipmentSlot, String> = mapOf(
            EquipmentSlot.AMULET to "amulet",
            EquipmentSlot.WEAPON to "weapon",
            EquipmentSlot.RING to "ringInclined",
            EquipmentSlot.BELT to "belt",
            EquipmentSlot.BOOTS to "starBoot",
            EquipmentSlot.HAT to "helmet",
            EquipmentSlot.CAPE to "cape",
            EquipmentSlot.SHIELD to "starShield",
            EquipmentSlot.PET to "familiar",
            EquipmentSlot.DOFUS to "dofus",
        )

        // The value a minimum gets when toggled on, until SetMinimum changes it.
        const val MINIMUM_VALUE = 1
        // Bounds for setLevel, so a level of 0 becomes 1 and 250 becomes 200.
        const val MIN_LEVEL = 1
        const val MAX_LEVEL = 200
        // Upper bound for scrollAll, with EMPTY as the lower bound, so -3 becomes 0 and 120
        // becomes 100.
        const val MAX_SCROLLS_PER_100 = 100
        // Upper bound for the forge maximum weight, with EMPTY as the lower bound, so -5 becomes 0
        // and 150 becomes 101.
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
                    // Weight is clamped to 1..MAXIMUM_WEIGHT, so 0 becomes 1. An id not in the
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
            val minimums = if (current.minimums.containsKey(key)) {
                current.minimums - key
            } else {
                current.minimums + (key to MINIMUM_VALUE)
            }
            return current.copy(minimums = minimums)
        }

        // Unlike toggleMinimum, this always writes: it adds the characteristic if absent and
        // overwrites its value otherwise. The value is not clamped.
        fun setMinimum(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState {
            val set = action as CalculatorAction.SetMinimum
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

        // Only conditional substitutions can be toggled, and any other one returns the state
        // unchanged; for conditional ones, membership in the set flips.
        fun toggleSubstitute(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val toggle = action as CalculatorAction.ToggleSubstitute
            return if (!toggle.substitution.isConditional) current
            else if (current.substitutions.contains(toggle.substitution)) {
                current.copy(substitutions = current.substitutions - toggle.substitution)
            } else {
                current.copy(substitutions = current.substitutions + toggle.substitution)
            }
        }

        fun setForgeMaximumWeight(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val weight = (action as CalculatorAction.SetForgeMaximumWeight).weight.coerceIn(EMPTY, MAX_FORGE_WEIGHT)
            return current.copy(forge = current.forge.copy(maximumWeight = weight))
        }

        fun setForgeEnabled(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val enabled = (action as CalculatorAction.SetForgeEnabled).enabled
            return current.copy(forge = current.forge.copy(isEnabled = enabled))
        }

        fun setTranscendenceEnabled(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val enabled = (action as CalculatorAction.SetTranscendenceEnabled).enabled
            return current.copy(transcendence = current.transcendence.copy(enabled))
        }

        fun setAssumeExternal(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(assumeExternal = (action as CalculatorAction.SetAssumeExternal).assume)

        fun toggleExternalList(state: CalculatorUiState): CalculatorUiState =
            state.copy(isExternalListOpen = !state.isExternalListOpen)

        // Flips isExcluded for each entry with that item id; an unknown id leaves the list as it
        // was.
        fun toggleExcluded(action: CalculatorAction, current: CalculatorUiState): CalculatorUiState {
            val itemId = (action as CalculatorAction.ToggleExcluded).itemId
            val externalItems = current.externalItems.map { if (it.itemId == itemId) it.copy(isExcluded = !it.isExcluded) else it }
            return current.copy(externalItems = externalItems)
        }

        fun search(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(searchText = (action as CalculatorAction.Search).text)

        fun setLevelFilter(
            action: CalculatorAction,
            filters: PickerFilters,
            levelRange: (Int?, Int?) -> IntRange?
        ): PickerFilters {
            val set = action as CalculatorAction.SetLevelFilter
            return filters.copy(levels = levelRange(set.minimum, set.maximum))
        }

        // A null or non-positive minimum removes the threshold, and a positive one adds or
        // replaces it. For example, 0 removes the entry and 30 sets it to 30.
        fun setThreshold(action: CalculatorAction, filters: PickerFilters): PickerFilters {
            val set = action as CalculatorAction.SetThreshold
            val minimum = set.minimum?.takeIf { it > 0 }
            val thresholds = if (minimum == null) filters.thresholds - set.characteristicId
            else filters.thresholds + (set.characteristicId to minimum)
            return filters.copy(thresholds = thresholds)
        }

        // The slot comes from the open picker, because onAction only routes here when one is open.
        fun toggleType(slot: EquipmentSlot, action: CalculatorAction, filters: PickerFilters): PickerFilters {
            val type = (action as CalculatorAction.ToggleType).type
            return filters.togglingType(slot, type)
        }

        // Ignores its argument and returns fresh default filters.
        fun resetFilters(filters: PickerFilters): PickerFilters = PickerFilters()

        fun setPickerMode(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(pickerMode = (action as CalculatorAction.SetPickerMode).mode)

        fun hoverItem(action: CalculatorAction, state: CalculatorUiState): CalculatorUiState =
            state.copy(hoveredItemId = (action as CalculatorAction.HoverItem).itemId)

        fun toggleDetail(state: CalculatorUiState): CalculatorUiState =
            state.copy(isDetailOpen = !state.isDetailOpen)

        // Sources are matched by kind and identifier. An attack already chosen is removed.
        // Otherwise the source must be among attackSources, or the state is returned unchanged.
        fun toggleAttackState(proposed: DamageSource, current: CalculatorUiState): CalculatorUiState {
            current.attacks.firstOrNull {
                it.source.kind == proposed.kind && it.source.identifier == proposed.identifier
            }?.let { existing ->
                return current.copy(attacks = current.attacks - existing, attackNotice = null)
            }
            val source = current.attackSources.firstOrNull {
                it.kind == proposed.kind && it.identifier == proposed.identifier
            } ?: return current
            // A non-null blocker is shown as attackNotice, and the attacks are left as they were.
            DamageObjective.blocker(source)?.let { return current.copy(attackNotice = it) }
            // Only one weapon attack is kept at a time.
            val kept = if (source.kind == SourceKind.WEAPON) {
                // For example, with weapon A and spell S chosen, adding weapon B leaves S, then
                // appends B.
                current.attacks.filterNot { it.source.kind == SourceKind.WEAPON }
            } else {
                current.attacks
            }
            // Adding or removing an attack clears any earlier attackNotice.
            return current.copy(attacks = kept + DamageObjective(source), attackNotice = null)
        }

        /**
         * Clears the progress, the elapsed time and where the last answer was saved or exported,
         * so the new search starts from zero. The transcendence policy is read from current,
         * while everything else is written onto state.
         */
        fun launchSearchState(
            request: OptimizationRequest,
            current: CalculatorUiState,
            allowed: Set<StatSubstitution>,
            state: CalculatorUiState,
        ) = state.copy(
            phase = CalculatorPhase.Searching(null, null, null),
            stats = null,
            progress = emptyList(),
            elapsedMillis = 0L,
            askedRequest = request,
            askedObjective = request.objective,
            askedSubstitutions = allowed,
            askedForge = request.forge,
            askedTranscendence = current.transcendence,
            savedAs = null,
            exportedTo = null,
        )

        // Clearing stats is what refreshSheet does when no build is shown.
        fun refreshSheetState(state: CalculatorUiState): CalculatorUiState =
            state.copy(stats = null)

        /**
         * The best value is taken from the Searching phase, and the build is supplied by the
         * caller; without a best value the state is left as it was.
         */
        fun stopSearchState(
            phase: CalculatorPhase.Searching,
            best: BuildDefinition,
            state: CalculatorUiState,
        ) = phase.bestValue?.let { state.copy(phase = CalculatorPhase.Stopped(it, best)) } ?: state

        // Returns to Idle without touching progress or the asked request.
        fun cancelSearchState(state: CalculatorUiState) =
            state.copy(phase = CalculatorPhase.Idle)

        // Pins are rebuilt from the build's occupied positions, replacing every earlier pin, with
        // banned items filtered out.
        fun consumeHandoffState(build: BuildDefinition, state: CalculatorUiState) =
            state.copy(
                level = build.level,
                characterClass = build.characterClass,
                gender = build.gender,
                pinned = build.loadout.occupied
                    .toMap()
                    .filterValues { item -> item.id !in state.bannedItemIds },
                phase = CalculatorPhase.Idle,
            )

        /**
         * Pins are left as they are. Only the search result and its progress are reset.
         */
        fun clearUnpinnedState(state: CalculatorUiState) =
            state.copy(
                phase = CalculatorPhase.Idle,
                progress = emptyList(),
            )
    }
}
