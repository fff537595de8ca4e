package fr.selsalin.dostuff.presentation.page.calculator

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
 * MVI view model for the build calculator. It owns objectives, minimums, bans, exclusions,
 * substitutes and the picker. Most actions are pure state updates, and the rest go to private
 * helpers.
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
    private val searchEquipment: SearchEquipmentUseCase,
    private val loadFacets: LoadEncyclopediaFacetsUseCase,
    private val getSet: GetEquipmentSetUseCase,
    private val getItems: GetEquipmentItemsUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val saveBuild: SaveBuildUseCase,
    private val exportSearch: ExportSearchUseCase,
    private val computeStats: ComputeBuildStatsUseCase,
    private val observeMachineUsage: ObserveMachineUsageUseCase,
    private val handoff: BuildHandoff,
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val loadFigureCatalog: LoadFigureCatalogUseCase,
    private val composeFigureLook: ComposeFigureLookUseCase,
    private val loadFigure: LoadFigureUseCase,
    private val listCastableSpells: ListCastableSpellsUseCase,
) : MviViewModel<CalculatorUiState, CalculatorAction, CalculatorEffect>(CalculatorUiState()) {

    /**
     * Handles to background jobs, one per kind of work.
     */
    private var banSearchJob: Job? = null

    private var searchJob: Job? = null

    private var pickerJob: Job? = null

    private var tickerJob: Job? = null

    private var usageJob: Job? = null

    /**
     * Flags read by the startup and seeding helpers.
     */
    private var started = false
    private var seeded = false

    /**
     * Startup runs as soon as the view model is built, before any action is received.
     */
    init {
        start()
    }

    override fun onAction(action: CalculatorAction) {
        when (action) {
            is CalculatorAction.SetBanned ->
                editBans(action.itemId, action.banned)
            CalculatorAction.ClearBanned -> editBans(null, false)
            is CalculatorAction.SearchBanned ->
                searchBanned(action.text)
            // The synchronize action is routed to the catalogue fill.
            CalculatorAction.Synchronize -> fillCatalogue()
            CalculatorAction.ConsumeHandoff -> consumeHandoff()
            is CalculatorAction.ToggleAttack -> toggleAttack(action.source)
            CalculatorAction.ClearAttacks -> updateState { it.copy(attacks = emptySet()) }
            is CalculatorAction.ToggleObjective -> updateState { current ->
                val existing = current.objectives.firstOrNull { it.id == action.id }
                // Toggling is remove-or-append by id. A re-added objective takes the current
                // default weight and strategy, not the values it had before it was removed.
                val objectives = if (existing != null) {
                    current.objectives.filterNot { it.id == action.id }
                } else {
                    current.objectives + ObjectiveLine(
                        id = action.id,
                        label = action.label,
                        thresholds = action.thresholds,
                        weight = current.defaultWeight,
                        strategy = current.defaultStrategy,
                    )
                }
                current.copy(objectives = objectives)
            }
            is CalculatorAction.MoveObjective -> updateState { current ->
                current.copy(objectives = current.objectives.moved(action.from, action.to))
            }
            CalculatorAction.ToggleObjectivePicker -> updateState {
                it.copy(objectivePickerOpen = !it.objectivePickerOpen)
            }
            CalculatorAction.ToggleMinimumPicker -> updateState {
                it.copy(minimumPickerOpen = !it.minimumPickerOpen)
            }
            is CalculatorAction.SetWeight -> updateState { current ->
                val maximum = MAXIMUM_WEIGHT
                current.copy(
                    objectives = current.objectives.map { line ->
                        if (line.id == action.id) {
                            // The weight is clamped to 0..MAXIMUM_WEIGHT, so -3 becomes 0. An id
                            // with no matching line leaves every objective unchanged.
                            line.copy(weight = action.weight.coerceIn(0, maximum))
                        } else {
                            line
                        }
                    },
                )
            }
            is CalculatorAction.SetStrategy -> updateState { current ->
                current.copy(
                    objectives = current.objectives.map { line ->
                        if (line.id == action.id) line.copy(strategy = action.strategy) else line
                    },
                )
            }
            is CalculatorAction.ToggleMinimum -> updateState { current ->
                val taken = current.minimums.any { it.key == action.key }
                // A newly ticked minimum starts at amount 0. Unticking drops it, so a typed amount
                // is lost if the stat is toggled off and on again.
                val minimums = when {
                    taken -> current.minimums.filterNot { it.key == action.key }
                    else -> current.minimums + RequestStat(
                        key = action.key,
                        label = action.label,
                        amount = 0,
                    )
                }
                current.copy(minimums = minimums)
            }
            is CalculatorAction.SetMinimum -> updateState { current ->
                current.copy(
                    minimums = current.minimums.map { stat ->
                        if (stat.key == action.key) {
                            // Negative amounts are floored at zero, so -5 is stored as 0.
                            stat.copy(amount = action.amount.coerceAtLeast(0))
                        } else {
                            stat
                        }
                    },
                )
            }
            is CalculatorAction.SetLevel -> updateState {
                it.copy(profile = it.profile.copy(level = action.level))
            }
            is CalculatorAction.SetCharacterClass -> {
                updateState {
                    it.copy(profile = it.profile.copy(characterClass = action.value))
                }
                // Only the figure is reloaded here. Portraits are reloaded only when the gender
                // changes.
                loadClassFigure()
            }
            is CalculatorAction.SetGender -> {
                updateState {
                    it.copy(profile = it.profile.copy(gender = action.value))
                }
                // Portraits and figure depend on the gender, so both are reloaded.
                loadClassPortraits()
                loadClassFigure()
            }
            is CalculatorAction.SetScrollAll -> updateState { current ->
                val profile = current.profile.copy(scrollAll = action.allScrolls)
                // After the flag changes, scrolls are normalized against the loaded
                // characteristics so the profile stays consistent with them.
                current.copy(profile = ProfileRules.normalizeScrolls(profile, current.characteristics))
            }
            is CalculatorAction.SetAllowSubstitutes -> updateState {
                it.copy(allowSubstitutes = action.allow)
            }
            CalculatorAction.ToggleSubstitutePicker -> updateState {
                it.copy(substitutePickerOpen = !it.substitutePickerOpen)
            }
            is CalculatorAction.ToggleSubstitute -> updateState { current ->
                val taken = action.id in current.substitutes
                val substitutes = when {
                    taken -> current.substitutes - action.id
                    else -> current.substitutes + action.id
                }
                current.copy(substitutes = substitutes)
            }
            is CalculatorAction.SetForgeMaximumWeight ->
                updateState { it.copy(forgeMaximumWeight = action.weight) }
            is CalculatorAction.SetForgeEnabled ->
                updateState { it.copy(forgeEnabled = action.enabled) }
            is CalculatorAction.SetTranscendenceEnabled ->
                updateState { it.copy(transcendenceEnabled = action.enabled) }
            is CalculatorAction.SetAssumeExternal ->
                updateState { it.copy(assumeExternalSets = action.assume) }
            CalculatorAction.ToggleExternalList -> updateState {
                it.copy(externalListOpen = !it.externalListOpen)
            }
            is CalculatorAction.ToggleExcluded -> updateState { current ->
                if (action.itemId < 0) return@updateState current
                val excluded = action.itemId in current.excluded
                val excluded2 = when {
                    excluded -> current.excluded - action.itemId
                    else -> current.excluded + action.itemId
                }
                // The summary is cleared because it no longer matches the new exclusion set.
                current.copy(excluded = excluded2, summary = null)
            }
            is CalculatorAction.OpenPicker -> openPicker(action.position)
            CalculatorAction.ClosePicker -> closePicker()
            is CalculatorAction.Search -> {
                // The query is stored together with the debounce flag before the search is
                // scheduled.
                updateState { it.copy(query = action.query, debounce = true) }
                schedulePickerSearch(true)
            }
            is CalculatorAction.SetLevelFilter -> narrow { it.copy(maximumLevel = action.value) }
            is CalculatorAction.SetThreshold -> narrow { it.copy(threshold = action.value) }
            is CalculatorAction.ToggleType -> {
                // Type filters are per slot, so this does nothing while no picker is open.
                state.value.picking?.slot?.let { slot -> narrow { f -> f.toggleType(slot, action.value) } }
            }
            CalculatorAction.ClearFilters -> narrow {
                // Resetting keeps only the resource and newest settings; every other filter goes
                // back to its default.
                PickerFilters(resources = it.resources, newest = it.newest)
            }
            is CalculatorAction.SetPickerMode -> updateState {
                it.copy(picker = it.picker.copy(mode = action.mode))
            }
            is CalculatorAction.HoverItem -> updateState {
                // Hover events that arrive with no open picker are dropped.
                val current = it.picking ?: return@updateState it
                // Hovering the already selected item returns the same state, so no new state is
                // emitted.
                if (current.preview.selectedId == action.itemId) {
                    return@updateState it
                }
                val preview = current.preview.copy(selectedId = action.itemId)
                it.copy(picking = current.copy(preview = preview))
            }
            is CalculatorAction.Pin -> pin(action.item)
            is CalculatorAction.TogglePin -> togglePin(action.position)
            is CalculatorAction.PinSet -> pinSet(action.setId)
            CalculatorAction.Launch -> launchSearch()
            CalculatorAction.Cancel -> cancelSearch()
            CalculatorAction.SaveResult -> saveResult()
            CalculatorAction.ExportSearch -> keepSearchForBenchmark()
            CalculatorAction.OpenInStuff -> openInStuff()
            CalculatorAction.ClearUnpinnedSlots -> clearUnpinnedSlots()
            CalculatorAction.ToggleDetail -> updateState { it.copy(detailed = !it.detailed) }
            // Dismissing the error also clears the summary.
            CalculatorAction.DismissError ->
                updateState { it.copy(error = null, summary = null) }
        }
    }

    private fun List<ObjectiveLine>.moved(from: Int, to: Int): List<ObjectiveLine> {
        // Out-of-range indices or from == to return the same list untouched, so a stale drag never
        // throws or emits a change.
        if (from !in indices || to !in indices || from == to) return this
        val result = toMutableList()
        // The item is removed before it is inserted, so `to` indexes the shortened list. For [a,
        // b, c] with from = 0 and to = 2, removal leaves [b, c] and insertion gives [b, c, a];
        // `to` can be at most size - 1, which is still a valid insert position after removal.
        result.add(to, result.removeAt(from))
        return result
    }

    private companion object {
        const val TICK_MILLIS = 100L
        /**
         * Delay for debounced picker searches, in milliseconds.
         */
        const val DEBOUNCE_MILLIS = 180L
        const val ICON_CHUNK = 96
        /**
         * Local alias for the upper bound used by SetWeight.
         */
        val MAXIMUM_WEIGHT = ObjectiveWeights.MAXIMUM

        /**
         * Asset names for element icons, looked up by element.
         */
        val ELEMENT_ASSETS: Map<Element, String> = mapOf(
            Element.NEUTRAL to "tx_neutral",
            Element.EARTH to "tx_strength",
            Element.FIRE to "tx_intelligence",
            Element.WATER to "tx_chance",
            Element.AIR to "tx_agility",
        )
        /**
         * Asset names for slot icons, looked up by slot.
         */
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
    }
}
