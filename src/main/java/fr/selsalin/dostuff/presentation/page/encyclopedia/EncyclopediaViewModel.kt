/*
 * Turns screen actions into state updates and coroutine jobs for a searchable item encyclopedia
 * with a watchlist, an item detail panel, live prices and a figure preview. Filter actions change
 * the state first and then call scheduleSearch, which reads those filters from a snapshot and
 * queries only the families that are shown. Four job slots (search, detail, price, figure) each
 * hold the latest request of their kind. Each new request cancels the one before it, and detail
 * and preview results are also checked against selectedItemId before they are applied. The
 * long-lived collectors start once, on the first Shown or WatchlistShown, and visibility is
 * counted across views, so the price subscription stops only when no view remains visible.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.viewModelScope

import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.CharacteristicThreshold
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.figure.FigureAnimations
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetAppearanceDetailUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentDetailUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetResourceDetailUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListAppearanceTypesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListResourceTypesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.LoadEncyclopediaFacetsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchAppearanceUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchResourcesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.figure.ComposeItemFigureUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.prices.CompareEquipmentOffersUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObserveItemPriceUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * MVI view model for the encyclopedia: search, detail, price and figure
 * preview. A late detail or preview response is only applied while the item
 * it was asked for is still the selected one.
 */
@StabilityInferred(parameters = 0)
class EncyclopediaViewModel(
    private val observeItemLists: ObserveItemListsUseCase,
    private val setItemListed: SetItemListedUseCase,
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val synchronize: SynchronizeEncyclopediaUseCase,
    internal val searchEquipment: SearchEquipmentUseCase,
    internal val searchResources: SearchResourcesUseCase,
    internal val searchAppearance: SearchAppearanceUseCase,
    private val getDetail: GetEquipmentDetailUseCase,
    private val getResourceDetail: GetResourceDetailUseCase,
    private val getAppearanceDetail: GetAppearanceDetailUseCase,
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listSetNames: ListSetNamesUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listResourceTypes: ListResourceTypesUseCase,
    private val listAppearanceTypes: ListAppearanceTypesUseCase,
    private val loadFacets: LoadEncyclopediaFacetsUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val loadFigureCatalog: LoadFigureCatalogUseCase,
    private val composeItemFigure: ComposeItemFigureUseCase,
    private val loadFigure: LoadFigureUseCase,
    internal val observeItemPrice: ObserveItemPriceUseCase,
    internal val clock: Clock,
    internal val compareOffers: CompareEquipmentOffersUseCase,
    internal val dispatchers: DispatcherProvider,
) : MviViewModel<EncyclopediaUiState, EncyclopediaAction>(EncyclopediaUiState()) {

    // Each slot holds the most recent coroutine of its kind, and every launch cancels the previous
    // one first, so an older request cannot overwrite newer results once it reaches its next
    // suspension point.
    private var searchJob: Job? = null
    private var detailJob: Job? = null
    private var priceJob: Job? = null
    private var figureJob: Job? = null

    /** Cached once loaded, for every later preview. */
    private var figureCatalog: FigureCatalog? = null

    // Guards start() so the collectors launch once for the life of this view model; nothing sets
    // it back to false.
    private var started = false
    // Counts open views: Shown and WatchlistShown add one and Hidden removes one. For example,
    // Shown, WatchlistShown and then Hidden leaves 1, so isVisible stays true and the price keeps
    // streaming.
    private var visibleViews = 0

    // Most filter actions update the state before calling scheduleSearch, so the search snapshot
    // already holds the new filter. Only text edits are debounced; all other changes search at
    // once.
    override fun onAction(action: EncyclopediaAction) {
        when (action) {
            EncyclopediaAction.Shown -> {
                visibleViews += 1
                updateState { it.copy(isVisible = true) }
                // Only the first call launches the collectors; later calls return at once.
                start()
                // The price subscription is cancelled while hidden: resume it
                // for the detail still open.
                currentState.selectedItemId?.let(::followPrice)
            }

            // Families reset to equipment and resources only when the state is not already in
            // watchlist mode, so coming back to the watchlist keeps the families picked earlier.
            EncyclopediaAction.WatchlistShown -> {
                visibleViews += 1
                updateState {
                    it.copy(
                        isVisible = true,
                        isWatchlist = true,
                        // Entering the watchlist starts from equipment and resources.
                        families = if (it.isWatchlist) it.families else setOf(ItemFamily.EQUIPMENT, ItemFamily.RESOURCE),
                    )
                }
                start()
                // Searches at once only when the data is already Ready, since the family set may
                // just have changed. Before that, the availability collector runs the search
                // itself.
                if (currentState.availability is EncyclopediaAvailability.Ready) scheduleSearch(debounce = false)
                currentState.selectedItemId?.let(::followPrice)
            }

            EncyclopediaAction.Hidden -> {
                // The floor of zero stops an unmatched Hidden from driving the count negative, so
                // a later Shown still brings it back to 1.
                visibleViews = (visibleViews - 1).coerceAtLeast(0)
                if (visibleViews == 0) {
                    updateState { it.copy(isVisible = false) }
                    // Only the price stream stops; the selection is kept, so the next Shown or
                    // WatchlistShown restarts followPrice for the same item.
                    priceJob?.cancel()
                }
            }

            EncyclopediaAction.DetailClosed -> {
                // All three item jobs are cancelled before the fields are cleared, so no late
                // detail, price or figure fills the panel after it closes.
                detailJob?.cancel()
                priceJob?.cancel()
                figureJob?.cancel()
                updateState { it.copy(selectedItemId = null, detail = null, resourceDetail = null, appearanceDetail = null, previewFigure = null, price = null) }
            }

            is EncyclopediaAction.SetFollowed -> viewModelScope.launch {
                // Each toggle runs in its own untracked coroutine, so with quick repeated toggles
                // the one that finishes last sets followedItemIds. On failure the followed set is
                // left as it was and only the error is shown.
                when (val result = setItemListed(ItemList.FOLLOWED, action.itemId, action.followed)) {
                    is Outcome.Success -> updateState {
                        it.copy(followedItemIds = result.value.followed)
                    }

                    is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(result.error)) }
                }
            }

            is EncyclopediaAction.BrowseAll -> {
                // Changes only the flag; no search is scheduled.
                updateState { it.copy(browseAll = action.all) }
            }

            is EncyclopediaAction.SearchTextChanged -> {
                updateState { it.copy(searchText = action.text) }
                scheduleSearch(debounce = true)
            }

            is EncyclopediaAction.FamilyToggled -> toggleFamily(action.family, action.selected)

            is EncyclopediaAction.SlotToggled -> {
                updateState { s ->
                    val next = s.slotSelection.toMutableMap()
                    // Checking a slot adds it with an empty type set; unchecking removes the slot
                    // together with any types picked for it.
                    if (action.selected) next[action.slot] = emptySet() else next.remove(action.slot)
                    s.copy(slotSelection = next)
                }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.SlotTypeToggled -> {
                updateState { s ->
                    val next = s.slotSelection.toMutableMap()
                    val types = next[action.slot].orEmpty().toMutableSet()
                    // remove returns false when the type is absent, so one call toggles it. For
                    // example, {"A"} toggled with "A" becomes {} and with "B" becomes {"A","B"}.
                    // The slot stays in the map even when its set ends up empty.
                    if (!types.remove(action.typeName)) types.add(action.typeName)
                    next[action.slot] = types
                    s.copy(slotSelection = next)
                }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.SlotWidened -> {
                // Replaces the slot's types with an empty set, adding the slot if it was not
                // selected.
                updateState { s -> s.copy(slotSelection = s.slotSelection + (action.slot to emptySet())) }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.ResourceTypeToggled -> {
                updateState { s ->
                    val all = s.resourceTypes.orEmpty().map { it.id }.toSet()
                    val kept = s.getKeptResourceTypeIds().toMutableSet()
                    // Toggle on the kept ids. With types {1,2,3}, kept {1,2} toggled with 3 gives
                    // the full set, which is stored as null, while toggling 1 gives {2}.
                    if (!kept.remove(action.typeId)) kept.add(action.typeId)
                    // All checked is the filter's absence.
                    s.copy(resourceTypeSelection = if (kept == all) null else kept)
                }
                scheduleSearch(debounce = false)
            }

            EncyclopediaAction.ResourceTypesAllSelected -> {
                updateState { it.copy(resourceTypeSelection = null) }
                scheduleSearch(debounce = false)
            }

            EncyclopediaAction.ResourceTypesNoneSelected -> {
                // An explicit empty set is stored, distinct from null, which the toggle above uses
                // for all types.
                updateState { it.copy(resourceTypeSelection = emptySet()) }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.AppearanceTypeToggled -> {
                updateState { s ->
                    val all = s.appearanceTypes.orEmpty().map { it.id }.toSet()
                    val kept = s.getKeptAppearanceTypeIds().toMutableSet()
                    if (!kept.remove(action.typeId)) kept.add(action.typeId)
                    // Same rule as resource types: a kept set equal to every known type is stored
                    // as null.
                    s.copy(appearanceTypeSelection = if (kept == all) null else kept)
                }
                scheduleSearch(debounce = false)
            }

            EncyclopediaAction.AppearanceTypesAllSelected -> {
                updateState { it.copy(appearanceTypeSelection = null) }
                scheduleSearch(debounce = false)
            }

            EncyclopediaAction.AppearanceTypesNoneSelected -> {
                updateState { it.copy(appearanceTypeSelection = emptySet()) }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.GameMasterVisibilityChanged -> {
                updateState { it.copy(gameMasterVisibility = action.visibility) }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.ThresholdSet -> {
                // Map plus replaces any minimum already set for that characteristic.
                updateState { it.copy(thresholds = it.thresholds + (action.characteristicId to action.minimum)) }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.ThresholdCleared -> {
                updateState { it.copy(thresholds = it.thresholds - action.characteristicId) }
                scheduleSearch(debounce = false)
            }

            EncyclopediaAction.FiltersCleared -> {
                // Resets the text and every filter, but families and browseAll keep their values.
                updateState { it.copy(searchText = "", slotSelection = emptyMap(), thresholds = emptyMap(), resourceTypeSelection = null, appearanceTypeSelection = null, gameMasterVisibility = GameMasterVisibility.HIDDEN) }
                scheduleSearch(debounce = false)
            }

            is EncyclopediaAction.ItemSelected -> selectItem(action.itemId)

            is EncyclopediaAction.ResourceSelected -> selectResource(action.itemId)

            is EncyclopediaAction.AppearanceSelected -> selectAppearance(action.itemId)

            EncyclopediaAction.SyncRequested -> fill()

            EncyclopediaAction.ErrorDismissed -> updateState { it.copy(errorMessage = null) }
        }
    }

    /** Starts the long-lived collectors once, on the first view. */
    private fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            observeItemLists().collect(EncyclopediaViewModelStartCollector(this@EncyclopediaViewModel))
        }
        // On the transition into Ready the collector loads the reference data, then runs the
        // search.
        viewModelScope.launch {
            observeAvailability().collect(AvailabilityCollector(this@EncyclopediaViewModel))
        }
        // The followed items' prices, while the watchlist shows. Repeats are filtered here, so
        // the handler only restarts when the followed set changes.
        viewModelScope.launch {
            // collectLatest cancels the handler's previous run whenever a different followed set
            // arrives.
            FollowedItemIdsFlow(state).distinctUntilChanged().collectLatest(FollowedItemsHandler(this@EncyclopediaViewModel)::invoke)
        }
        // The offer comparisons of the followed prices.
        viewModelScope.launch {
            // As above, each distinct price map cancels the comparison still running for the
            // previous one.
            MappedPricesFlow(state).distinctUntilChanged().collectLatest(ComparisonsUpdate(this@EncyclopediaViewModel)::update)
        }
    }

    private fun fill() {
        viewModelScope.launch {
            // A successful sync only clears the shown error; this method schedules no search
            // itself.
            when (val result = synchronize()) {
                is Outcome.Success -> updateState { it.copy(errorMessage = null) }
                is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(result.error)) }
            }
        }
    }

    private fun toggleFamily(family: ItemFamily, selected: Boolean) {
        val families = currentState.families
        val next = if (selected) families + family else families - family
        // At least one family always stays selected.
        if (next.isEmpty() || next == currentState.families) return
        updateState { it.copy(families = next) }
        scheduleSearch(debounce = false)
    }

    /** Loads the reference data one list after the other, then the slot icons. */
    internal suspend fun loadCharacteristics() {
        // Each list is loaded in turn and applied on its own, so a failed list (getOrNull gives
        // null) only leaves its own field unset. Blank asset names are dropped before the icon
        // load.
        listCharacteristics().getOrNull()?.let { list ->
            updateState { it.copy(characteristics = list) }
            loadCharacteristicIcons(list.mapNotNull { it.asset.ifBlank { null } })
        }
        listSetNames().getOrNull()?.let { names -> updateState { it.copy(setNames = names) } }
        listEffectTemplates().getOrNull()?.let { templates -> updateState { it.copy(effectTemplates = templates) } }
        loadFacets().getOrNull()?.let { facets ->
            updateState {
                it.copy(
                    slotTypes = facets.slotTypes,
                    itemsPerCharacteristic = facets.itemsPerCharacteristic,
                )
            }
        }
        listResourceTypes().getOrNull()?.let { types ->
            updateState {
                it.copy(
                    resourceTypes = types,
                    familyTotals = it.familyTotals + (ItemFamily.RESOURCE to types.sumOf { type -> type.itemCount }),
                )
            }
        }
        listAppearanceTypes().getOrNull()?.let { types ->
            updateState {
                it.copy(
                    appearanceTypes = types,
                    familyTotals = it.familyTotals + (ItemFamily.APPEARANCE to types.sumOf { type -> type.itemCount }),
                )
            }
        }
        loadSlotIcons()
    }

    /**
     * Lance une recherche, apres un court delai si [debounce] est vrai.
     *
     * Affiche `isSearching` le temps du fetch, puis remplit les listes de resultats (et les
     * compteurs `familyTotals` quand la requete est vide), ou pose l'erreur du premier echec.
     */
    internal fun scheduleSearch(debounce: Boolean) {
        // Cancelling here means a keystroke within 180 ms of the previous one kills the pending
        // delayed search, so only the last pause runs a query.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Typing waits for a pause before searching.
            if (debounce) delay(DEBOUNCE_MILLIS)
            // A job cancelled after this point never clears the flag; the replacing job sets it
            // again and clears it when it finishes.
            updateState { currentState -> currentState.copy(isSearching = true) } // Spinner discret tant que les donnees arrivent.
            // The filters are read after `isSearching` is set, so the search uses whatever filters
            // exist when it actually runs. Edits made while the fetch runs do not change this query.
            val state = currentState // etat decide au lancement.
            val thresholds =
                state.thresholds.map { (id, minimum) -> CharacteristicThreshold(id, minimum) } // Seuils minimaux ajoutes en predicats du domaine.
            // Built once from the snapshot and shared by the three family searches.
            val query = ItemQuery( // Une requete par famille cochee, meme jeu de filtres.
                text = state.searchText,
                slots = state.slotSelection,
                gameMasterItems = state.gameMasterVisibility,
                thresholds = thresholds,
                families = state.families,
                resourceTypes = state.resourceTypeSelection,
                appearanceTypes = state.appearanceTypeSelection
            )
            // A family that is not shown counts as an empty success. Its list is cleared and it
            // cannot raise an error.
            val equipment = if (state.showsEquipment) searchEquipment(query) else Outcome.Success(emptyList()) // Ne requete que les familles activees (sinon resultat vide sans aller-retour).
            val resources = if (state.showsResources) searchResources(query) else Outcome.Success(emptyList())
            val appearance = if (state.showsAppearance) searchAppearance(query) else Outcome.Success(emptyList())
            // Checked in order equipment, resources, appearance. If any family fails, the results
            // of the others are dropped and all three lists keep their previous contents.
            val failure = listOf(equipment, resources, appearance).filterIsInstance<Outcome.Failure>().firstOrNull() // Premier echec famille, s'il y en a un.
            if (failure != null) { // Erreur : on l'affiche sans toucher aux listes.
                updateState { currentState ->
                    currentState.copy(
                        isSearching = false,
                        errorMessage = DomainErrorText.of(failure.error)
                    )
                }
                return@launch
            }
            val items = equipment.getOrNull().orEmpty()
            val found = resources.getOrNull().orEmpty()
            val looks = appearance.getOrNull().orEmpty()
            updateState { currentState ->
                currentState.copy(
                    isSearching = false,
                    results = items,
                    resourceResults = found,
                    appearanceResults = looks,
                    familyTotals = if (query.isEmpty) buildMap {
                        // Sans saisie, chaque famille affichee prend comme compteur la taille de ses resultats.
                        putAll(currentState.familyTotals)
                        if (state.showsEquipment) put(ItemFamily.EQUIPMENT, items.size)
                        if (state.showsResources) put(ItemFamily.RESOURCE, found.size)
                        if (state.showsAppearance) put(ItemFamily.APPEARANCE, looks.size)
                    } else currentState.familyTotals
                )
            }
            // Icons load only on success, after the lists are shown. This runs inside the search
            // job, so chunks already stored survive a new search, but unloaded chunks are abandoned.
            val ids = (items.map { it.iconId } + found.map { it.iconId } + looks.map { it.iconId }) // Icones des trois familles (un seul chargement par lot).
            loadItemIcons(ids)
        }
    }

    private fun selectItem(itemId: Int) {
        // The figure job is cancelled too, so a preview from an earlier appearance cannot be left
        // running for an equipment item.
        detailJob?.cancel()
        figureJob?.cancel()
        // All detail fields are cleared first, so the panel never shows the previous item's data.
        // A failed detail load leaves detail null.
        updateState { it.copy(selectedItemId = itemId, detail = null, resourceDetail = null, appearanceDetail = null, previewFigure = null, price = null) }
        detailJob = viewModelScope.launch {
            getDetail(itemId).getOrNull()?.let { detail ->
                updateState { if (it.selectedItemId != itemId) it else it.copy(detail = detail) }
            }
        }
        // Replaces the previous item's price stream with this item's.
        followPrice(itemId)
    }

    private fun selectResource(itemId: Int) {
        detailJob?.cancel()
        // Same sequence as selectItem, but the response goes into resourceDetail.
        figureJob?.cancel()
        updateState { it.copy(selectedItemId = itemId, detail = null, resourceDetail = null, appearanceDetail = null, previewFigure = null, price = null) }
        detailJob = viewModelScope.launch {
            getResourceDetail(itemId).getOrNull()?.let { resource ->
                updateState { if (it.selectedItemId != itemId) it else it.copy(resourceDetail = resource) }
            }
        }
        followPrice(itemId)
    }

    private fun selectAppearance(itemId: Int) {
        detailJob?.cancel()
        // The figure job is not cancelled here because loadPreviewFigure cancels it before
        // launching the new one.
        updateState { it.copy(selectedItemId = itemId, detail = null, resourceDetail = null, appearanceDetail = null, previewFigure = null, price = null) }
        detailJob = viewModelScope.launch {
            getAppearanceDetail(itemId).getOrNull()?.let { appearance ->
                updateState { if (it.selectedItemId != itemId) it else it.copy(appearanceDetail = appearance) }
            }
        }
        loadPreviewFigure(itemId)
        followPrice(itemId)
    }

    /**
     * The detail preview: the selected appearance worn on a figure in its
     * idle animation. The figure catalog is loaded once and cached.
     */
    private fun loadPreviewFigure(itemId: Int) {
        figureJob?.cancel()
        figureJob = viewModelScope.launch {
            // The catalog is cached only after a successful load, so a failure ends this preview
            // and the next selection tries again.
            val catalog = figureCatalog ?: loadFigureCatalog().getOrNull()?.also { figureCatalog = it } ?: return@launch
            // A null look ends the job quietly, leaving previewFigure null as cleared at
            // selection.
            val look = composeItemFigure(itemId, catalog) ?: return@launch
            // A failed figure load gives null, which is applied like a result and leaves the
            // preview empty.
            val figure = loadFigure(look, FigureAnimations.idleOf(look)).getOrNull()
            // Dropped if another item was selected while the figure loaded.
            updateState { if (it.selectedItemId != itemId) it else it.copy(previewFigure = figure) }
        }
    }

    private fun followPrice(itemId: Int) {
        // Only one item's price is followed at a time; the collector receives itemId to tag its
        // updates.
        priceJob?.cancel()
        priceJob = viewModelScope.launch {
            observeItemPrice(itemId).collect(EncyclopediaViewModelFollowPriceCollector(this@EncyclopediaViewModel, itemId))
        }
    }

    /** Chunked icon loads, the state updated once per chunk. */
    internal suspend fun loadItemIcons(iconIds: List<Int>) {
        // Icons already in state are skipped. The rest load in chunks of 96, so 200 wanted icons
        // make three state updates (96, 96, 8). Failed loads are left out of the state and are
        // tried again on a later search.
        val wanted = iconIds.distinct().filterNot { it in currentState.itemIcons }
        for (chunk in wanted.chunked(ICON_CHUNK)) {
            val loaded = chunk.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
            }
            if (loaded.isNotEmpty()) {
                updateState { s -> s.copy(itemIcons = s.itemIcons + loaded) }
            }
        }
    }

    private suspend fun loadCharacteristicIcons(assets: List<String>) {
        // Same skip-and-merge rule as item icons, but with a single state update and no chunking.
        val wanted = assets.distinct().filterNot { it in currentState.characteristicIcons }
        val loaded = wanted.mapNotNull { asset ->
            loadAsset(GameAsset.characteristic(asset)).getOrNull()?.let { asset to it }
        }
        if (loaded.isNotEmpty()) {
            updateState { s -> s.copy(characteristicIcons = s.characteristicIcons + loaded) }
        }
    }

    /** Loads the slot, element and interface icons. */
    private suspend fun loadSlotIcons() {
        // Equipment slot drawings.
        val slots = EquipmentSlot.entries.mapNotNull { slot ->
            loadAsset(GameAsset.ui(SLOT_ASSETS.getValue(slot))).getOrNull()?.let { slot to it }
        }
        // Each icon group is merged into the state only when at least one icon in it loaded.
        if (slots.isNotEmpty()) updateState { s -> s.copy(slotIcons = s.slotIcons + slots) }
        // The five elements ride the characteristic glyph set.
        val elements = Element.entries.mapNotNull { element ->
            loadAsset(GameAsset.characteristic(ELEMENT_ASSETS.getValue(element))).getOrNull()?.let { element to it }
        }
        if (elements.isNotEmpty()) updateState { s -> s.copy(elementIcons = s.elementIcons + elements) }
        // Interface glyphs.
        val glyphs = INTERFACE_GLYPHS.mapNotNull { name ->
            loadAsset(GameAsset.ui(name)).getOrNull()?.let { name to it }
        }
        if (glyphs.isNotEmpty()) updateState { s -> s.copy(interfaceIcons = s.interfaceIcons + glyphs) }
    }

    private companion object {
        /**
         * The pause that typing must leave before scheduleSearch queries.
         */
        private const val DEBOUNCE_MILLIS = 180L

        /** Number of item icons loaded between two state updates. */
        private const val ICON_CHUNK = 96

        /**
         * Must hold one entry for each EquipmentSlot value, because loadSlotIcons looks every
         * value up with getValue.
         */
        private val SLOT_ASSETS = mapOf(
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

        /**
         * These names are also the keys of interfaceIcons in the state.
         */
        private val INTERFACE_GLYPHS = listOf("starFilled", "weight", "panoplie")

        /**
         * Must hold one entry for each Element value, for the same getValue lookup.
         */
        private val ELEMENT_ASSETS = mapOf(
            Element.NEUTRAL to "tx_neutral",
            Element.EARTH to "tx_strength",
            Element.FIRE to "tx_intelligence",
            Element.WATER to "tx_chance",
            Element.AIR to "tx_agility",
        )
    }
}
