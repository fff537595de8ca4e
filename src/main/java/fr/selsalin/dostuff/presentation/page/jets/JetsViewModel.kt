/*
 * Holds the screen state for analysing the roll gaps of a build the player saved, and turns each
 * user action into a state update. At creation it subscribes to the saved builds and to catalogue
 * availability, and it loads pet progressions. When the catalogue first turns Ready, it loads
 * characteristics, effect templates and set names. Loading a build rebuilds its pieces from a
 * catalogue search, scores it with computeGaps and fetches any missing item icons. Any build
 * already shown is scored again when templates or progressions arrive later, because the gaps
 * depend on both.
 */
package fr.selsalin.dostuff.presentation.page.jets

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeRollGapsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.pets.LoadPetProgressionsUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Analyzes the **active equipment set**: a snapshot drawn from a build the player
 * saved, scored for its roll gaps.
 */
@Suppress("TooManyFunctions") // pure delegation to the domain use cases
class JetsViewModel(
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val synchronize: SynchronizeEncyclopediaUseCase,
    private val observeSavedBuilds: ObserveSavedBuildsUseCase,
    private val searchEquipment: SearchEquipmentUseCase,
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listSetNames: ListSetNamesUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val loadPetProgressions: LoadPetProgressionsUseCase,
    private val computeGaps: ComputeRollGapsUseCase,
) : MviViewModel<JetsUiState, JetsAction>(JetsUiState()) {

    /**
     * The subscriptions start here, so state fills in before the first action arrives.
     */
    init {
        start()
    }

    /**
     * Every JetsAction branch must be handled because the when is the function's return
     * expression.
     */
    override fun onAction(action: JetsAction) = when (action) {
        // Synchronize only fills the catalogue; the reference data loads later, when the
        // availability flow reports Ready.
        JetsAction.Synchronize -> fillCatalogue()
        is JetsAction.LoadBuild -> load(action.id)
        is JetsAction.SearchBuilds -> updateState { it.copy(buildQuery = action.text) }
        is JetsAction.SetOrder -> updateState { it.copy(order = action.order) }
        is JetsAction.Select -> updateState { it.copy(selectedKey = action.key) }
        JetsAction.DismissError -> updateState { it.copy(errorMessage = null) }
    }

    private fun start() {
        viewModelScope.launch {
            // collect suspends for as long as the flow lives, so each subscription needs its own
            // launch or the later ones would never start.
            observeSavedBuilds().collect { builds ->
                updateState { current ->
                    current.copy(savedBuilds = builds.map { SavedBuildChoice(it.id, it.name, it.level) })
                }
            }
        }
        viewModelScope.launch {
            observeAvailability().collect { availability ->
                val ready = state.value.isCatalogueReady
                updateState { it.copy(availability = availability) }
                if (!ready && availability is EncyclopediaAvailability.Ready) onCatalogueReady()
            }
        }
        viewModelScope.launch {
            // If progressions fail to load, nothing is written and the scoring runs without them.
            loadPetProgressions().getOrNull()?.let { data ->
                updateState { it.copy(progressions = data) }
                // A build adopted before progressions arrived was scored without them, so it is
                // scored again here.
                remeasure()
            }
        }
    }

    private fun onCatalogueReady() {
        viewModelScope.launch {
            // Characteristic icons load before effect templates are listed, so templates and set
            // names wait for every icon request to finish.
            listCharacteristics(false).getOrNull()?.let { characteristics ->
                updateState { it.copy(characteristics = characteristics) }
                loadCharacteristicIcons(characteristics.filter { it.hasIcon })
            }
            listEffectTemplates().getOrNull()?.let { templates ->
                updateState { it.copy(effectTemplates = templates) }
            }
            listSetNames().getOrNull()?.let { names ->
                updateState { it.copy(setNames = names) }
            }
            // This runs even if some lists failed, and it scores with whatever templates the state
            // holds.
            remeasure()
        }
    }

    /** Fills (or refreshes) the local catalogue. */
    private fun fillCatalogue() {
        viewModelScope.launch {
            // A success changes nothing here; the new data reaches the screen through the
            // availability subscription.
            when (val outcome = synchronize()) {
                is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
                is Outcome.Success -> Unit
            }
        }
    }

    /**
     * Opens the chosen saved build: its definition becomes the analyzed set, the
     * catalogue is read only to rebuild the equipment items.
     */
    private fun load(id: String) {
        viewModelScope.launch {
            // The build search text is cleared as soon as a build is chosen.
            updateState { it.copy(isLoading = true, buildQuery = "") }
            // first() takes the current saved-builds list once instead of subscribing to it.
            val saved = observeSavedBuilds().first().find { it.id == id }
            // An unknown id only clears the loading flag: the current set stays and no error is
            // shown.
            if (saved == null) {
                updateState { it.copy(isLoading = false) }
                return@launch
            }
            // Game-master items are included so every worn piece can be rebuilt.
            // If the catalogue search fails, the error is shown and the current set is kept.
            val catalogue = when (val search = searchEquipment(ItemQuery(gameMasterItems = GameMasterVisibility.INCLUDED))) {
                is Outcome.Success -> search.value.associateBy { it.id }
                is Outcome.Failure -> {
                    updateState { it.copy(isLoading = false, errorMessage = DomainErrorText.of(search.error)) }
                    return@launch
                }
            }
            // The saved build's own id becomes savedBuildId.
            adopt(saved.toDefinition(catalogue), saved.name, saved.id)
        }
    }

    /**
     * Makes a definition the current set: scored once, icons loaded for every piece
     * worn.
     */
    private suspend fun adopt(build: BuildDefinition, name: String, savedBuildId: String?) {
        // Gaps are computed from the same state snapshot that is being copied, so they use the
        // templates and progressions held at that moment.
        updateState {
            it.copy(
                isLoading = false,
                build = build,
                buildName = name,
                savedBuildId = savedBuildId,
                gaps = computeGaps(build, it.effectTemplates, it.progressions),
                selectedKey = null,
            )
        }
        // Icons load after the state update, so the set appears before its icons do.
        loadItemIcons(build.loadout.equipped)
    }

    /** Re-scores the snapshot once engine data has finished loading. */
    private fun remeasure() {
        updateState { state ->
            val build = state.build ?: return@updateState state
            state.copy(
                gaps = computeGaps(build, state.effectTemplates, state.progressions),
            )
        }
    }

    private suspend fun loadItemIcons(items: List<EquipmentItem>) {
        // If two worn pieces share one icon id, that icon loads once, and icons already in the map
        // are skipped.
        val missing = items.map { it.iconId }.distinct()
            .filterNot { it in state.value.itemIcons }
        // Failed loads are dropped, so they stay missing and are requested again the next time a
        // build is adopted.
        val loaded = missing.mapNotNull { id ->
            loadAsset(GameAsset.item(id)).getOrNull()?.let { id to it }
        }
        // New icons are merged into the existing map rather than replacing it.
        if (loaded.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + loaded) }
    }

    private suspend fun loadCharacteristicIcons(characteristics: List<Characteristic>) {
        // Each icon is keyed by the characteristic id, not by its asset name.
        val loaded = characteristics.mapNotNull { characteristic ->
            loadAsset(GameAsset.characteristic(characteristic.asset)).getOrNull()
                ?.let { characteristic.id to it }
        }
        if (loaded.isNotEmpty()) {
            updateState { it.copy(characteristicIcons = it.characteristicIcons + loaded) }
        }
    }
}
