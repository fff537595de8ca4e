package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildLoadout
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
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
import fr.selsalin.dostuff.domain.usecase.pets.LoadPetProgressionsUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.navigation.HandoffSlot
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class StuffViewModel(
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val synchronize: SynchronizeEncyclopediaUseCase,
    internal val searchEquipment: SearchEquipmentUseCase,
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listSetNames: ListSetNamesUseCase,
    private val loadFacets: LoadEncyclopediaFacetsUseCase,
    private val saveBuild: SaveBuildUseCase,
    private val deleteBuild: DeleteSavedBuildUseCase,
    private val observeSavedBuilds: ObserveSavedBuildsUseCase,
    private val getSet: GetEquipmentSetUseCase,
    private val getItems: GetEquipmentItemsUseCase,
    private val handoff: BuildHandoff,
    private val loadAsset: LoadGameAssetUseCase,
    private val computeStats: ComputeBuildStatsUseCase,
    private val loadFigureCatalog: LoadFigureCatalogUseCase,
    private val loadPetProgressions: LoadPetProgressionsUseCase,
    internal val composeFigureLook: ComposeFigureLookUseCase,
    internal val loadFigure: LoadFigureUseCase,
) : MviViewModel<StuffUiState, StuffAction>(StuffUiState()) {

    /** The in-flight debounced search, so a new keystroke cancels the previous one. */
    private var searchJob: Job? = null

    /** The in-flight figure and portrait loads, so a new class or gender cancels the previous ones. */
    private var figureJob: Job? = null
    private var portraitJob: Job? = null

    /** One-shot guard for the asynchronous loads fired from [start]. */
    private var started = false

    /**
     * start() runs before readPetProgressions(), so the catalogue collection is launched before
     * the pet progressions are requested.
     */
    init {
        start()
        readPetProgressions()
    }

    override fun onAction(action: StuffAction) {
        when (action) {
            // A manual synchronize refills the catalogue; the Ready availability it ends in then
            // reloads the catalogue-backed data through the availability collector.
            StuffAction.Synchronize -> fillCatalogue()

            is StuffAction.SetLevel -> replaceBuild { applyLevel(action, it) }
            is StuffAction.SetCharacterClass -> {
                replaceBuild { applyCharacterClass(action, it) }
                loadClassFigure()
            }
            is StuffAction.SetGender -> {
                // Changing gender reloads both the portraits and the figure. Changing class
                // (above) reloads only the figure.
                replaceBuild { applyGender(action, it) }
                loadClassPortraits()
                loadClassFigure()
            }
            is StuffAction.SetScroll -> replaceBuild { applyScroll(action, it) }
            // The allocation is clamped by the build to what the remaining points afford.
            is StuffAction.SetAllocation -> replaceBuild { applyAllocation(action, it) }
            is StuffAction.SetForgemagic -> replaceBuild { applyForgemagic(action, it) }

            // Every primary characteristic gets the full 100 scroll points, whatever it held
            // before.
            StuffAction.ScrollEverything -> replaceBuild { applyMaxScrolls(it) }
            StuffAction.ResetAllocation -> replaceBuild {
                it.copy(allocated = emptyMap())
            }
            StuffAction.ClearEquipment -> replaceBuild {
                // Every slot goes back to empty positions, together with the forges and runes
                // placed on them.
                it.copy(loadout = BuildLoadout.empty, forges = emptyMap(), transcendences = emptyMap())
            }

            is StuffAction.SaveBuild -> save(action.name)
            is StuffAction.LoadBuild -> load(action.id)
            StuffAction.DeleteBuild -> forget()
            // Resets to a default BuildDefinition. Level, class, gender, scrolls, allocation and
            // equipment all go back together.
            StuffAction.ResetBuild -> replaceBuild { BuildDefinition() }

            is StuffAction.SetLevelFilter -> narrow { applyLevelFilter(action, it) }
            is StuffAction.SetThreshold -> narrow { applyThreshold(action, it) }

            is StuffAction.ToggleType -> state.value.selection?.slot?.let { slot ->
                narrow { toggleTypeFilter(slot, action, it) }
            }
            // Drops the level range, thresholds and type toggles at once.
            StuffAction.ClearFilters -> narrow { resetFilters() }

            is StuffAction.SelectSlot -> openPicker(action.slot)
            // Closing the picker also closes any open forge and set-equip flow, so none is left
            // pointing at a slot that is no longer selected.
            StuffAction.CancelSelection -> updateState { it.copy(selection = null, forgeEditor = null, setEquip = null) }

            is StuffAction.Search -> {
                // The query is written to state before the search is scheduled, so the scheduled
                // search sees the new text.
                updateState { setSearch(action, it) }; scheduleSearch(true)
            }
            is StuffAction.HoverItem -> previewItem(action.item)

            is StuffAction.Equip -> equip(action.item)
            is StuffAction.ChoosePosition -> choosePosition(action.position)
            is StuffAction.Unequip -> replaceBuild { unequip(action, it) }

            is StuffAction.OpenSetEquip -> openSetEquip(action.setId)
            is StuffAction.ToggleSetPiece -> updateState { toggleSetPiece(action, it) }
            StuffAction.ConfirmSetEquip -> confirmSetEquip()
            StuffAction.CancelSetEquip -> updateState { clearSetEquip(it) }
            is StuffAction.ChooseSetPosition -> updateState { chooseSetPosition(action, it) }
            StuffAction.ConfirmSetPosition -> confirmSetPosition()

            is StuffAction.OpenForge -> openForge(action.slot, action.position)
            is StuffAction.SetForgeValue -> editForge { f, naturals -> setForgeValue(action, f, naturals) }
            is StuffAction.AddForgeExotic -> editForge { f, naturals -> addForgeExotic(action, f, naturals) }
            is StuffAction.RemoveForgeExotic -> editForge { f, naturals -> removeForgeExotic(action, f, naturals) }
            StuffAction.ConfirmForge -> confirmForge()
            StuffAction.CancelForge -> updateState { resetCurrent(it) }

            is StuffAction.OpenTranscendence -> openTranscendence(action.slot, action.position)
            is StuffAction.SelectRune -> updateState { selectRune(action, it) }
            StuffAction.ConfirmTranscendence -> confirmTranscendence()
            StuffAction.CancelTranscendence -> updateState { clearTranscendenceEditor(it) }
            is StuffAction.RemoveTranscendence -> replaceBuild { removeTranscendence(action, it) }
            is StuffAction.ClearForge -> replaceBuild { clearForge(action, it) }

            StuffAction.OpenPetLevel -> openPetLevel()
            is StuffAction.SetPetLevelDraft -> updateState { applyPetLevelDraft(action, it) }
            StuffAction.ConfirmPetLevel -> confirmPetLevel()
            StuffAction.CancelPetLevel -> updateState { dismissPetLevelEditor(it) }

            is StuffAction.SetPickerMode -> updateState { applyPickerMode(action, it) }

            StuffAction.ConsumeHandoff -> consumeHandoff()
            StuffAction.DismissError -> updateState { dismissNotice(it) }
        }
    }

    private fun start() {
        // Makes start() a one-shot: any later call returns at once, so the availability flow is
        // never collected twice.
        if (started) return; started = true
        loadClassPortraits()
        loadClassFigure()
        followFigureLook()

        // This collection lives as long as viewModelScope. The collector mirrors the availability
        // into the state and loads the catalogue-backed data each time it becomes Ready; it does
        // not synchronize again, since a synchronization itself ends in Ready.
        viewModelScope.launch {
            observeAvailability().collect(AvailabilityCollector(this@StuffViewModel))
        }
    }

    /**
     * Loads the figure catalogue, then reacts every time the figure look
     * derived from the state changes.
     */
    private fun followFigureLook() {
        viewModelScope.launch {
            // If the catalogue fails to load, the coroutine ends and the figure look is never
            // followed, with no retry.
            val catalog = loadFigureCatalog().getOrNull() ?: return@launch
            // Only a changed look loads a figure again.
            MappedFigureLookFlow(state, this@StuffViewModel, catalog)
                .distinctUntilChanged()
                .collect(FollowFigureLookCollector(this@StuffViewModel))
        }
    }

    /** Loads the catalogue-backed data: characteristics, icons, facets, effect templates and set names. */
    internal fun onCatalogueReady() {
        viewModelScope.launch {
            // A failed characteristics load skips only its icons; the later loads still run.
            listCharacteristics().getOrNull()?.let { list ->
                updateState { it.copy(characteristics = list) }
                loadCharacteristicIcons(list.filter { it.hasIcon })
            }
            loadSlotIcons()
            loadElementIcons()
            loadFacets().getOrNull()?.let { facets -> updateState { it.copy(slotTypes = facets.slotTypes) } }
            listEffectTemplates().getOrNull()?.let { list ->
                updateState {
                    it.copy(
                        stats = computeStats(it.build, it.sets, list, it.progressions),
                        effectTemplates = list,
                    )
                }
            }
            listSetNames().getOrNull()?.let { names -> updateState { it.copy(setNames = names) } }
        }
    }

    /**
     * Loads the glyph of every element in [ELEMENT_ASSETS] and stores the ones
     * that could be loaded in the state.
     */
    private suspend fun loadElementIcons() {
        val loaded = buildList {
            for ((element, asset) in ELEMENT_ASSETS) {
                loadAsset(GameAsset.characteristic(asset)).getOrNull()?.let { add(element to it) }
            }
        }
        // Skips the state update when every glyph failed.
        if (loaded.isNotEmpty()) {
            // Merging keeps icons already stored, including any for elements whose load failed
            // this time.
            updateState { withElementIcons(loaded, it) }
        }
    }

    /**
     * Synchronizes the encyclopedia catalogue; a failure is surfaced as an error.
     */
    private fun fillCatalogue() {
        viewModelScope.launch {
            val outcome = synchronize()
            if (outcome is Outcome.Failure) {
                updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
            }
        }
    }

    /**
     * Computes the stats of the current build from the loaded sets, effect
     * templates and progressions.
     */
    private fun resolve(current: StuffUiState): BuildStats = computeStats(
        build = current.build,
        sets = current.sets,
        templates = current.effectTemplates,
        progressions = current.progressions,
    )

    /**
     * Fetches the set behind every equipped piece of which this page does not
     * yet hold its definition, then rescores the build and loads the member icons.
     */
    private fun loadWornSets() {
        viewModelScope.launch {
            // Pieces without a set id are skipped, and the set turns pieces of one set into a
            // single fetch.
            val equipped = state.value.build.loadout.equipped.mapNotNull { it.setId }.toSet()
            val active = equipped.filterNot { it in state.value.sets }

            if (active.isEmpty()) return@launch

            // A set whose fetch fails is dropped without an error; it is retried on the next build
            // change, since it is still missing.
            val fetched = active.mapNotNull { id ->
                getSet(id).getOrNull()?.let { id to it }
            }

            // Nothing new arrived, so state and stats stay untouched.
            if (fetched.isEmpty()) return@launch

            // Merges into the latest state rather than the snapshot read before the fetches, so
            // build edits made meanwhile are kept.
            updateState { s ->
                val more = s.sets + fetched

                s.copy(
                    sets = more,
                    stats = computeStats(s.build, more, s.effectTemplates, s.progressions),
                )
            }
            // Only the newly fetched sets need icons.
            loadSetMemberIcons(fetched.map { pair -> pair.second })
        }
    }

    /**
     * Applies [transform] to the build and rescores it.
     */
    private fun replaceBuild(transform: (BuildDefinition) -> BuildDefinition) {
        updateState { current -> replaceBuildIn(transform, current) }

        // A slot can now name a set this page has not fetched yet.
        loadWornSets()
    }

    private fun save(name: String) {
        viewModelScope.launch {
            val current = state.value
            // Reusing the saved id makes a later save overwrite the same build.
            val identity = current.savedBuildId ?: newIdentity()
            val build = SavedBuild.of(identity, name, current.build, System.currentTimeMillis())

            when (val outcome = saveBuild(build)) {
                is Outcome.Success -> updateState {
                    // The id is kept only on success, so a failed first save leaves the build
                    // unsaved and the next attempt takes a new identity.
                    it.copy(savedBuildId = build.id, savedBuildName = build.name)
                }
                is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
            }
        }
    }

    /** Charge le build sauvegardé `id` (puis ses stats), sauf s'il est déjà chargé. */
    private fun load(id: String) {
        val current = state.value
        // Same id already shown: returning here keeps the current selection, preview and stats
        // instead of resetting them.
        if (current.savedBuildId == id) return
        viewModelScope.launch {
            // Takes one snapshot of the saved builds; an unknown id leaves the state untouched.
            val saved = observeSavedBuilds().first().firstOrNull { it.id == id } ?: return@launch
            // Catalogue complet (items Maître de Jeu compris) pour résoudre les items du build sauvegardé.
            val everything = ItemQuery(gameMasterItems = GameMasterVisibility.INCLUDED)
            // A failed search shows its error and keeps the current build.
            val catalogue = when (val search = searchEquipment(everything)) {
                is Outcome.Success -> search.value.associateBy { it.id }
                is Outcome.Failure -> {
                    updateState { it.copy(errorMessage = DomainErrorText.of(search.error)) }
                    return@launch
                }
            }
            val build = saved.toDefinition(catalogue)
            updateState {
                it.copy(
                    build = build,
                    stats = computeStats(build, it.sets, it.effectTemplates, it.progressions),
                    selection = null,
                    preview = null,
                    hoveredItemId = null,
                    savedBuildId = saved.id,
                    savedBuildName = saved.name,
                )
            }
            // Icônes des items équipés puis des runes, puis portraits, silhouette et panoplies portées.
            loadItemIcons(build.loadout.equipped)
            loadRuneIcons(build)
            loadClassPortraits()
            loadClassFigure()
            loadWornSets()
        }
    }

    /** Supprime le build sauvegardé courant et détache le build affiché de celui-ci. */
    private fun forget() {
        val savedId = state.value.savedBuildId ?: return
        viewModelScope.launch {
            when (val result = deleteBuild(savedId)) {
                is Outcome.Success -> updateState { it.copy(savedBuildId = null, savedBuildName = "") }
                is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(result.error)) }
            }
        }
    }

    /** Applique une modif des filtres du picker et relance la recherche. */
    private fun narrow(transform: (PickerFilters) -> PickerFilters) {
        updateState { narrowFilters(transform, it) }
        // Filter edits search right away, with no debounce.
        scheduleSearch(debounce = false)
    }

    /**
     * Plage de niveau du filtre, bornée à 1..200 et remise dans l'ordre ; null si aucune borne
     * n'est donnée.
     */
    private fun levelRange(min: Int?, max: Int?): IntRange? {
        val lo = min?.coerceAtLeast(1)
        val hi = max?.coerceAtMost(200)
        if (lo == null && hi == null) return null
        // Bounds are put back in order, e.g. min 150, max 20 gives 20..150; a missing min defaults
        // to 1, a missing max to 200.
        return IntRange(lo ?: 1, hi ?: 200).let { if (it.first > it.last) it.last..it.first else it }
    }

    /** Ouvre (ou re-bascule) le picker du slot ; à l'ouverture, charge les icônes par type. */
    private fun openPicker(slot: EquipmentSlot) {
        // A second click on the same slot closes the picker, except while a position is being
        // chosen.
        if (state.value.selection?.slot == slot && !state.value.isChoosingPosition) {
            onAction(StuffAction.CancelSelection) // re-clic = repli
            return
        }
        updateState { openSlotPicker(slot, it) }
        loadTypeIcons(slot)
        scheduleSearch(debounce = false)
    }

    /** (Re)lance la recherche du picker, en annulant la précédente ; debouncée si demandé. */
    private fun scheduleSearch(debounce: Boolean) {
        val slot = state.value.selection?.slot ?: return
        // Cancelling also drops a pending debounce delay, so only the latest filters produce
        // results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            ScheduledSearch(debounce, this@StuffViewModel, slot).run()
        }
    }

    /** Tap sur une icône : affiche l'aperçu (ou l'efface sur null) — sans équiper. */
    private fun previewItem(item: EquipmentItem?) {
        if (item == null) updateState { clearPreview(it) } else updateState { previewItemIn(item, it) }
    }

    /**
     * Équipe l'item : directement dans son emplacement, ou ouvre le choix de position quand le
     * slot a plusieurs cases.
     */
    private fun equip(item: EquipmentItem) {
        // Null means the slot has several positions, so the user picks one first.
        val emplacement = state.value.build.loadout.positionFor(item.slot)
        if (emplacement == null) {
            updateState { selectForEquip(item, it) } // plusieurs cases possibles -> choix
        } else {
            replaceBuild { equipAtPosition(item, emplacement, it) }
            updateState { clearCandidates(clearPreview(it)) }
        }
    }

    /** Équipe l'item en attente dans la case choisie. */
    private fun choosePosition(position: Int) {
        // Without a pending item there is nothing to place.
        val pending = state.value.selection?.pendingItem ?: return
        replaceBuild { equipPending(pending, position, it) }
        updateState { clearCandidatesAfterChoice(clearPreview(it)) }
    }

    /** Consomme un build transmis par le `BuildHandoff` : il remplace le build courant. */
    private fun consumeHandoff() {
        // Null means no build is waiting, and nothing changes.
        val incoming = handoff.take(HandoffSlot.TO_STUFF) ?: return
        replaceBuild { handoffBuild(incoming, it) }
        // Selection, search and error belong to the replaced build, so they are cleared.
        updateState { clearImport(clearSearch(it)) }
        loadClassPortraits()
        loadClassFigure()
        // Puis les icônes d'items et de runes du build reçu.
        viewModelScope.launch {
            loadItemIcons(incoming.loadout.equipped)
            loadRuneIcons(incoming)
        }
    }

    private fun openSetEquip(setId: Int) {
        viewModelScope.launch {
            // A set already cached in state is reused; a failed or empty fetch ends silently.
            val set = state.value.sets[setId] ?: getSet(setId).getOrNull() ?: return@launch
            val items = getItems(set.itemIds).getOrNull().orEmpty()
            // An empty set opens no editor.
            if (items.isEmpty()) return@launch
            loadItemIcons(items)
            // Read after the suspending calls, so this reflects the build when the editor opens;
            // worn items start unselected.
            val worn = state.value.build.loadout.equipped.map { it.id }.toSet()
            updateState { current ->
                val setIds = items.map { it.id }.filterNot { it in worn }.toSet()
                val editor = SetEquipEditor(set = set, items = items, selected = setIds).clamped(worn)
                current.copy(sets = current.sets + (setId to set), setEquip = editor)
            }
        }
    }

    private fun confirmSetEquip() {
        val editor = state.value.setEquip ?: return
        // Worn items are checked again here because the build may have changed since the editor
        // opened.
        val queue = editor.items.filter { it.id in editor.selected && it.id !in wornIds() }
        // Nothing left to equip, so the editor is reset without touching the build.
        if (queue.isEmpty()) {
            updateState { closeSetEquipEditor(it) }
            return
        }
        advanceSetEquip(editor.copy(draft = state.value.build, queue = queue))
    }

    private fun confirmSetPosition() {
        val editor = state.value.setEquip ?: return
        val asking = editor.asking ?: return
        val draft = editor.draft ?: return
        // The asked item goes to the chosen position on the draft, then the rest of the queue
        // resumes.
        advanceSetEquip(editor.copy(draft = draft.equipping(asking, editor.chosenPosition), asking = null))
    }

    private fun advanceSetEquip(editor: SetEquipEditor) {
        var draft = editor.draft ?: return
        var queue = editor.queue
        while (queue.isNotEmpty()) {
            val item = queue.first()
            // The item leaves the queue before its position is checked, so a paused queue holds
            // only the items after the one being asked about.
            queue = queue.drop(1)
            val position = draft.loadout.positionFor(item.slot)
            // No automatic position for this slot: the draft and remaining queue are stored and
            // the flow waits for confirmSetPosition, leaving the real build untouched.
            if (position == null) {
                val pendingDraft = draft
                val pendingQueue = queue
                updateState { advanceSetEquipEditor(editor, pendingDraft, pendingQueue, item, it) }
                return
            }
            draft = draft.equipping(item, position)
        }
        val settled = draft
        // The build is replaced once with the whole draft, only after every queued item has a
        // position.
        replaceBuild { settledBuild(settled, it) }
        updateState { finishSetEquipEditor(it) }
    }

    private fun wornIds(): Set<Int> =
        state.value.build.loadout.equipped.map { it.id }.toSet()

    private fun openForge(slot: EquipmentSlot, position: Int) {
        val current = state.value
        val item = current.build.loadout.positionsOf(slot).getOrNull(position) ?: return
        val at = LoadoutPosition(slot, position)
        updateState { openForgeEditor(at, item, it) }
    }

    private fun editForge(transform: (ItemForge, Map<Int, Int>) -> ItemForge) {
        updateState { editForgeDraft(transform, it) }
    }

    private fun confirmForge() {
        val editor = state.value.forgeEditor ?: return

        replaceBuild { withForgeFrom(editor, it) }
        updateState { closeForgeEditor(it) }
    }

    private fun openTranscendence(slot: EquipmentSlot, position: Int) {
        val current = state.value
        val item = current.build.loadout.positionsOf(slot).getOrNull(position) ?: return
        val at = LoadoutPosition(slot, position)
        updateState { openTranscendenceEditor(at, item, it) }

        // Rune icons load after the editor opens, so the editor can show before they arrive.
        viewModelScope.launch { loadIcons(TranscendenceRunes.all.map { it.iconId }) }
    }

    private fun readPetProgressions() {
        viewModelScope.launch {
            val table = loadPetProgressions().getOrNull() ?: return@launch
            // Stats are recomputed with the new table; a failed load leaves state unchanged.
            updateState { it.copy(stats = computeStats(it.build, it.sets, it.effectTemplates, table), progressions = table) }
        }
    }

    private fun openPetLevel() {
        val current = state.value
        val item = current.build.loadout.positionsOf(EquipmentSlot.PET).firstOrNull() ?: return
        // Without a progression for this pet, no editor opens.
        val progression = current.progressions[item.id] ?: return
        // A missing level defaults to the maximum, then is clamped to the range, e.g. 150 in
        // 1..100 gives 100.
        val level = (current.build.petLevel ?: progression.maximumLevel).coerceIn(progression.levels)
        updateState { openPetLevelEditor(item, level, it) }
    }

    private fun confirmPetLevel() {
        val current = state.value
        val editor = current.petLevelEditor ?: return
        // This is null if the progression table no longer has the pet.
        val maximum = current.progressions[editor.item.id]?.maximumLevel
        replaceBuild { confirmPetLevelBuild(editor, maximum, it) }
        updateState { closePetLevelEditor(it) }
    }

    private fun confirmTranscendence() {
        val current = state.value
        val editor = current.transcendenceEditor ?: return
        val selected = editor.selected
        // Only a selected rune with no blocking reason is applied; otherwise the editor simply
        // closes.
        if (selected != null && current.transcendenceBlockOf(selected) == null) {
            replaceBuild { build -> withTranscendenceFrom(editor, selected, build) }
        }
        // The editor closes whether or not the rune was applied.
        updateState { closeTranscendenceEditor(it) }
    }

    private suspend fun loadSetMemberIcons(sets: List<EquipmentSet>) = loadIcons(sets.flatMap { it.memberIconIds })

    private fun loadTypeIcons(slot: EquipmentSlot) {
        viewModelScope.launch {
            val missing = state.value.slotTypes
                .filter { it.slot == slot }
                .mapNotNull { StuffLabels.TYPE_ICONS[it.name] }
                .distinct()
                .filter { it !in state.value.itemIcons }
            if (missing.isEmpty()) return@launch

            // Icons that fail to load are left out, so a later call asks for them again.
            val bytes = missing.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
            }
            if (bytes.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + bytes) }
        }
    }

    suspend fun loadItemIcons(items: List<EquipmentItem>) = loadIcons(items.map { it.iconId })

    private suspend fun loadRuneIcons(build: BuildDefinition) = loadIcons(build.transcendences.values.map { it.iconId })

    /**
     * Ids already in itemIcons are skipped; 200 missing ids load as batches of 96, 96 and 8.
     */
    private suspend fun loadIcons(iconIds: List<Int>) {
        val missing = iconIds.distinct().filter { it !in state.value.itemIcons }
        // Icons are fetched in batches of 96, publishing each batch as soon as it is loaded.
        missing.chunked(ICON_CHUNK).forEach { chunk ->
            val bytes = chunk.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
            }
            if (bytes.isNotEmpty()) updateState { withItemIcons(bytes, it) }
        }
    }

    /**
     * Charge les portraits de classe (tête seule), indexés par breedId.
     */
    private fun loadClassPortraits() {
        portraitJob?.cancel()
        portraitJob = viewModelScope.launch {
            // Gender is read once at launch; the heads follow a gender change only when this runs
            // again.
            val female = state.value.build.gender == Gender.FEMALE
            val loaded = CharacterClass.entries.mapNotNull { c ->
                val parts = loadAsset(GameAsset.classHead(c.breedId, female)).getOrNull()
                parts?.let { c.breedId to it }
            }
            // Replaces the whole map, but only if at least one head loaded; if every load fails,
            // the previous portraits stay.
            if (loaded.isNotEmpty()) updateState { it.copy(classIcons = loaded.toMap()) }
        }
    }

    /** Charge la figure centrale : corps entier, repli sur la tête si absent. */
    private fun loadClassFigure() {
        figureJob?.cancel()
        figureJob = viewModelScope.launch {
            // A single build snapshot keeps class and gender consistent across all three loads.
            val b = state.value.build
            val breed = b.characterClass.breedId
            val female = b.gender == Gender.FEMALE
            // 1) corps entier de la classe ; 2) repli sur la tête si l'asset est absent.
            val figure = loadAsset(GameAsset.classBody(breed, female)).getOrNull()
                ?: loadAsset(GameAsset.classHead(breed, female)).getOrNull()
            // Symbole de la classe.
            val emblem = loadAsset(GameAsset.classSymbol(breed)).getOrNull()
            // Set even when null, so failed loads clear the figure or emblem left from a previous
            // class.
            updateState { it.copy(figure = figure, emblem = emblem) }
        }
    }

    /** Charge les icônes de slot (assets UI). */
    private suspend fun loadSlotIcons() {
        val loaded = SLOT_ASSETS.mapNotNull { (slot, asset) ->
            loadAsset(GameAsset.ui(asset)).getOrNull()?.let { slot to it }
        }
        // Merged, not replaced: a loaded slot overwrites its icon, and a slot whose load failed
        // keeps its earlier icon.
        if (loaded.isNotEmpty()) updateState { withSlotIcons(loaded, it) }
    }

    /** Loads characteristic icons in chunks of 96 and publishes every chunk that yielded at least one icon. */
    private suspend fun loadCharacteristicIcons(characteristics: List<Characteristic>) {
        // A load whose result is empty (getOrNull gives null) is skipped without error. That icon
        // is simply missing from the published chunk.
        characteristics.chunked(ICON_CHUNK).forEach { chunk ->
            val new = buildList { chunk.forEach { c -> loadAsset(GameAsset.characteristic(c.asset)).getOrNull()?.let { add(c.id to it) } } }
            if (new.isNotEmpty()) updateState { withCharacteristicIcons(new, it) }
        }
    }

    private fun newIdentity(): String = UUID.randomUUID().toString()

    private fun applyLevelFilter(action: StuffAction, f: PickerFilters) = f.copy(levels = levelRange((action as StuffAction.SetLevelFilter).minimum, action.maximum))
    // With no set equip in progress the state is returned unchanged. Toggling takes the currently
    // worn ids into account.
    private fun toggleSetPiece(action: StuffAction, s: StuffUiState) =
        s.setEquip?.let { s.copy(setEquip = it.toggling((action as StuffAction.ToggleSetPiece).itemId, wornIds())) } ?: s

    /** [StuffAction.SetPetLevelDraft]: clamps to the item's catalog level range. */
    private fun applyPetLevelDraft(action: StuffAction, current: StuffUiState): StuffUiState {
        // Each missing piece (no open editor or no progression for the item) leaves the state
        // unchanged rather than storing an unclamped draft.
        val editor = current.petLevelEditor ?: return current
        val progression = current.progressions[editor.item.id] ?: return current
        val range = progression.levels
        // The cast assumes this is only dispatched for SetPetLevelDraft; any other action throws
        // ClassCastException here. With a range of 1..100, a draft of 150 becomes 100 and 0
        // becomes 1.
        return current.copy(
            petLevelEditor = editor.copy(
                level = (action as StuffAction.SetPetLevelDraft).level.coerceIn(range),
            ),
        )
    }

    /** Closes the pet level editor without applying its draft. */
    private fun dismissPetLevelEditor(it: StuffUiState): StuffUiState {
        return it.copy(petLevelEditor = null)
    }

    /** [StuffAction.SetPickerMode]: switches the picker mode. */
    private fun applyPickerMode(action: StuffAction, it: StuffUiState): StuffUiState {
        return it.copy(pickerMode = (action as StuffAction.SetPickerMode).mode)
    }

    /** Dismisses the current error message. */
    private fun dismissNotice(it: StuffUiState): StuffUiState {
        return it.copy(errorMessage = null)
    }

    /** Publishes the resolved stats of the current build. */
    private fun withResolvedStats(it: StuffUiState): StuffUiState {
        return it.copy(stats = resolve(it))
    }

    /** Publishes freshly-read element icons into state, keeping cached ones. */
    private fun withElementIcons(loaded: List<Pair<Element, ByteArray>>, it: StuffUiState): StuffUiState {
        return it.copy(elementIcons = it.elementIcons + loaded)
    }

    /** Applies [transform] to the build, recomputes its stats and drops any preview. */
    private fun replaceBuildIn(
        transform: (BuildDefinition) -> BuildDefinition,
        current: StuffUiState,
    ): StuffUiState {
        // Stats are recomputed from the transformed build in the same copy, so build and stats
        // never disagree. The preview is dropped because it was computed against the previous
        // build.
        val build = transform(current.build)
        return current.copy(
            build = build,
            stats = computeStats(build, current.sets, current.effectTemplates, current.progressions),
            preview = null,
            hoveredItemId = null,
        )
    }

    /** Applies [transform] to the picker filters. */
    private fun narrowFilters(
        transform: (PickerFilters) -> PickerFilters,
        it: StuffUiState,
    ): StuffUiState {
        return it.copy(filters = transform(it.filters))
    }

    /** Opens the picker for [slot] with an empty query and no candidates, dropping any preview. */
    private fun openSlotPicker(slot: EquipmentSlot, it: StuffUiState): StuffUiState {
        return it.copy(
            preview = null,
            selection = SlotSelection(slot = slot),
            searchText = "",
            candidates = emptyList(),
        )
    }

    /** Drops the current preview. */
    private fun clearPreview(it: StuffUiState): StuffUiState {
        return it.copy(preview = null, hoveredItemId = null)
    }

    /**
     * Previews one candidate by equipping it alongside the currently equipped items,
     * at the first free position of its slot (0 when none is free).
     */
    private fun previewItemIn(item: EquipmentItem, current: StuffUiState): StuffUiState {
        val slot = item.slot
        // When every position of the slot is taken, the preview equips at position 0. The
        // candidate is equipped on a copy, so the real build is untouched and only the preview
        // and hoveredItemId change.
        val position = current.build.loadout.firstFreePosition(slot) ?: 0
        val previewed = current.build.copy(loadout = current.build.loadout.equip(item, position))
        return current.copy(
            preview = computeStats(previewed, current.sets, current.effectTemplates, current.progressions),
            hoveredItemId = item.id,
        )
    }

    /** Selects [item] in its slot and drops any preview. */
    private fun selectForEquip(item: EquipmentItem, it: StuffUiState): StuffUiState {
        return it.copy(preview = null, selection = SlotSelection(slot = item.slot, pendingItem = item))
    }

    /** Equips [item] at [position] in the build. */
    private fun equipAtPosition(item: EquipmentItem, position: Int?, it: BuildDefinition): BuildDefinition {
        return it.equipping(item, position)
    }

    /** Clears the picker session after equipping. */
    private fun clearCandidates(it: StuffUiState): StuffUiState {
        // The query and candidates are reset so that the next picker opens empty, as
        // openSlotPicker expects.
        return it.copy(selection = null, searchText = "", candidates = emptyList())
    }

    /** Equips the pending item at the chosen [position]. */
    private fun equipPending(pending: EquipmentItem, position: Int, it: BuildDefinition): BuildDefinition {
        return it.equipping(pending, position)
    }

    /** Clears the picker session once a position has been chosen. */
    private fun clearCandidatesAfterChoice(it: StuffUiState): StuffUiState {
        return it.copy(selection = null, searchText = "", candidates = emptyList())
    }

    /** Replaces the build with the handed-off one. */
    private fun handoffBuild(build: BuildDefinition, it: BuildDefinition): BuildDefinition {
        return build
    }

    /**
     * Clears the error once the handed-off build is applied, and detaches it from the saved build
     * shown before, so saving it adds a build instead of overwriting that one.
     */
    private fun clearImport(it: StuffUiState): StuffUiState {
        return it.copy(errorMessage = null, savedBuildId = null, savedBuildName = "")
    }

    /** Closes the set-equip editor. */
    private fun closeSetEquipEditor(it: StuffUiState): StuffUiState {
        return it.copy(setEquip = null)
    }

    /** Moves the set-equip editor to [item] with the updated draft and remaining queue. */
    private fun advanceSetEquipEditor(
        editor: SetEquipEditor,
        draft: BuildDefinition,
        queue: List<EquipmentItem>,
        item: EquipmentItem,
        it: StuffUiState,
    ): StuffUiState {
        // The chosen position is reset to 0 so that each item in the queue starts its own choice
        // from the beginning.
        return it.copy(
            setEquip = editor.copy(
                draft = draft,
                queue = queue,
                asking = item,
                chosenPosition = 0,
            ),
        )
    }

    /** Replaces the build with the settled draft. */
    private fun settledBuild(settled: BuildDefinition, it: BuildDefinition): BuildDefinition {
        return settled
    }

    /** Closes the set-equip editor once the walk is settled. */
    private fun finishSetEquipEditor(it: StuffUiState): StuffUiState {
        return it.copy(setEquip = null)
    }

    private fun openForgeEditor(at: LoadoutPosition, item: EquipmentItem, it: StuffUiState): StuffUiState {
        // The draft starts from the forge already stored at this position. The build itself only
        // changes when the draft is written back through withForgeFrom.
        return it.copy(forgeEditor = ForgeEditor(position = at, item = item, draft = it.build.forgeAt(at)))
    }

    /** Applies [transform] to the forge editor's draft. */
    private fun editForgeDraft(transform: (ItemForge, Map<Int, Int>) -> ItemForge, current: StuffUiState): StuffUiState {
        // With no forge editor open this is a no-op. The transform also receives the forge
        // naturals from state, so drafts can be checked against them.
        val editor = current.forgeEditor ?: return current
        return current.copy(
            forgeEditor = editor.copy(
                draft = transform(editor.draft, current.forgeNaturals),
            ),
        )
    }

    /** Writes the forge editor's draft into the build at the editor's position. */
    private fun withForgeFrom(editor: ForgeEditor, it: BuildDefinition): BuildDefinition {
        return it.withForge(editor.position, editor.draft)
    }

    /** Closes the forge editor. */
    private fun closeForgeEditor(it: StuffUiState): StuffUiState {
        return it.copy(forgeEditor = null)
    }

    /** Opens the transcendence editor on the item at [at]. */
    private fun openTranscendenceEditor(at: LoadoutPosition, item: EquipmentItem, it: StuffUiState): StuffUiState {
        return it.copy(
            transcendenceEditor = TranscendenceEditor(position = at, item = item, selected = it.build.transcendenceAt(at)),
        )
    }

    /**
     * The starting level is taken as given and is not clamped here. Clamping to the catalog range
     * only happens when a draft is set.
     */
    private fun openPetLevelEditor(item: EquipmentItem, level: Int, it: StuffUiState): StuffUiState {
        return it.copy(petLevelEditor = PetLevelEditor(item, level))
    }

    /** Stores the edited pet level, or null when it equals the catalog maximum. */
    private fun confirmPetLevelBuild(editor: PetLevelEditor, maximum: Int?, it: BuildDefinition): BuildDefinition {
        val level = editor.level
        // The catalog maximum is stored as null. With a maximum of 100, level 100 stores null and
        // 80 stores 80. With no known maximum, the level is always stored as is.
        return it.withPetLevel(if (maximum == null || level != maximum) level else null)
    }

    /** Closes the pet level editor. */
    private fun closePetLevelEditor(it: StuffUiState): StuffUiState {
        return it.copy(petLevelEditor = null)
    }

    private fun withTranscendenceFrom(
        editor: TranscendenceEditor,
        rune: TranscendenceRune,
        it: BuildDefinition,
    ): BuildDefinition {
        // The rune is passed in separately, and the editor only supplies the position it is
        // written to.
        return it.withTranscendence(editor.position, rune)
    }

    /** Closes the transcendence editor. */
    private fun closeTranscendenceEditor(it: StuffUiState): StuffUiState {
        return it.copy(transcendenceEditor = null)
    }

    /** Publishes freshly-loaded item icons into state, keeping cached ones. */
    private fun withItemIcons(loaded: List<Pair<Int, ByteArray>>, it: StuffUiState): StuffUiState {
        return it.copy(itemIcons = it.itemIcons + loaded)
    }

    /** Publishes freshly-read slot pictures into state, keeping cached ones. */
    private fun withSlotIcons(loaded: List<Pair<EquipmentSlot, ByteArray>>, it: StuffUiState): StuffUiState {
        return it.copy(slotIcons = it.slotIcons + loaded)
    }

    /** Publishes freshly-read characteristic pictures into state. */
    private fun withCharacteristicIcons(loaded: List<Pair<Int, ByteArray>>, it: StuffUiState): StuffUiState {
        return it.copy(characteristicIcons = it.characteristicIcons + loaded)
    }

    // Each helper casts the action unchecked. Passing any other StuffAction subtype throws
    // ClassCastException, so callers must route by type first.
    private companion object {
        /**
         * Delay in milliseconds between the last Search action and the search it schedules.
         */
        const val DEBOUNCE_MILLIS = 180L
        const val ICON_CHUNK = 96

        val ELEMENT_ASSETS = mapOf(
            Element.NEUTRAL to "tx_neutral",
            Element.EARTH to "tx_strength",
            Element.FIRE to "tx_intelligence",
            Element.WATER to "tx_chance",
            Element.AIR to "tx_agility",
        )
        val SLOT_ASSETS = mapOf(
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

        private fun applyLevel(action: StuffAction, b: BuildDefinition) = b.withLevel((action as StuffAction.SetLevel).level)
        private fun applyCharacterClass(action: StuffAction, b: BuildDefinition) = b.copy(characterClass = (action as StuffAction.SetCharacterClass).characterClass)
        private fun applyGender(action: StuffAction, b: BuildDefinition) = b.copy(gender = (action as StuffAction.SetGender).gender)
        private fun applyScroll(action: StuffAction, b: BuildDefinition) = b.withScroll((action as StuffAction.SetScroll).primary, action.value)
        private fun applyAllocation(action: StuffAction, b: BuildDefinition) = b.withAllocation((action as StuffAction.SetAllocation).primary, action.value)
        private fun applyForgemagic(action: StuffAction, b: BuildDefinition) = b.withForgemagic((action as StuffAction.SetForgemagic).characteristicId, action.value)
        private fun applyMaxScrolls(b: BuildDefinition) = PrimaryCharacteristic.entries.fold(b) { acc, primary -> acc.withScroll(primary, 100) }
        private fun clearScrolls(b: BuildDefinition) = b.copy(scrolled = emptyMap())
        /**
         * Scrolls, level, class and gender survive this reset.
         */
        private fun resetLoadout(b: BuildDefinition) = b.copy(allocated = emptyMap(), forgemagic = emptyMap(), loadout = BuildLoadout.empty)
        /**
         * Only level, class and gender carry over; everything else falls back to BuildDefinition
         * defaults.
         */
        private fun resetBuild(b: BuildDefinition) = BuildDefinition(b.level, b.characterClass, b.gender)
        private fun applyThreshold(action: StuffAction, f: PickerFilters): PickerFilters {
            val item = action as StuffAction.SetThreshold
            // A missing or non-positive minimum removes the threshold.
            val minimum = item.minimum?.takeIf { it > 0 }
            // Thresholds are keyed by characteristic id. Minimum 15 sets or replaces the entry,
            // while 0, a negative value or null removes it.
            return f.copy(thresholds = if (minimum == null) f.thresholds - item.characteristicId else f.thresholds + (item.characteristicId to minimum))
        }
        private fun toggleTypeFilter(slot: EquipmentSlot, action: StuffAction, f: PickerFilters) =
            f.togglingType(slot, (action as StuffAction.ToggleType).type)
        private fun resetFilters(): PickerFilters = PickerFilters()
        /**
         * Closing the search also closes the picker and drops the pending item.
         */
        private fun clearSearch(s: StuffUiState) = s.copy(selection = null, searchText = "", candidates = emptyList())
        private fun setSearch(action: StuffAction, s: StuffUiState) = s.copy(searchText = (action as StuffAction.Search).text)
        private fun unequip(action: StuffAction, b: BuildDefinition) = b.unequipping((action as StuffAction.Unequip).slot, action.position)
        private fun clearSetEquip(s: StuffUiState) = s.copy(setEquip = null)
        private fun chooseSetPosition(action: StuffAction, s: StuffUiState) =
            s.setEquip?.let { s.copy(setEquip = it.copy(chosenPosition = (action as StuffAction.ChooseSetPosition).position)) } ?: s
        /**
         * An id found among the item's naturals is edited as a roll of that stat. Any other id is
         * treated as an exotic.
         */
        private fun setForgeValue(action: StuffAction, forge: ItemForge, naturals: Map<Int, Int>) =
            (action as StuffAction.SetForgeValue).let { a ->
                if (a.characteristicId in naturals) forge.withRoll(a.characteristicId, a.value, naturals)
                else forge.withExotic(a.characteristicId, a.value, naturals)
            }
        /**
         * A newly added exotic always starts at value 1.
         */
        private fun addForgeExotic(action: StuffAction, forge: ItemForge, naturals: Map<Int, Int>) =
            forge.withExotic((action as StuffAction.AddForgeExotic).characteristicId, 1, naturals)
        /**
         * The naturals argument is unused here; it only keeps the signature aligned with the other
         * forge helpers.
         */
        private fun removeForgeExotic(action: StuffAction, forge: ItemForge, @Suppress("UNUSED_PARAMETER") naturals: Map<Int, Int>) =
            forge.withoutExotic((action as StuffAction.RemoveForgeExotic).characteristicId)
        private fun resetCurrent(s: StuffUiState) = s.copy(forgeEditor = null)
        private fun selectRune(action: StuffAction, s: StuffUiState) =
            s.transcendenceEditor?.let { s.copy(transcendenceEditor = it.copy(selected = (action as StuffAction.SelectRune).rune)) } ?: s
        private fun clearTranscendenceEditor(s: StuffUiState) = s.copy(transcendenceEditor = null)
        private fun removeTranscendence(action: StuffAction, b: BuildDefinition) =
            (action as StuffAction.RemoveTranscendence).let { b.withTranscendence(LoadoutPosition(it.slot, it.position), null) }
        private fun clearForge(action: StuffAction, b: BuildDefinition) =
            (action as StuffAction.ClearForge).let { b.withForge(LoadoutPosition(it.slot, it.position), ItemForge.none) }
    }
}
