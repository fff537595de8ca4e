package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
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
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StuffViewModel(
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val synchronize: SynchronizeEncyclopediaUseCase,
    private val searchEquipment: SearchEquipmentUseCase,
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
    private val composeFigureLook: ComposeFigureLookUseCase,
    private val loadFigure: LoadFigureUseCase,
) : MviViewModel<StuffUiState, StuffAction, StuffEffect>(StuffUiState()) {

    /** The in-flight debounced search, so a new keystroke cancels the previous one. */
    private var searchJob: Job? = null

    /** One-shot guard for the asynchronous loads fired from [start]. */
    private var started = false

    /**
     * start() runs before readPetProgressions(), so the editor session exists and the catalogue
     * collection is launched before the pet progressions are requested.
     */
    init {
        start()
        readPetProgressions()
    }

    override fun onAction(action: StuffAction) {
        when (action) {
            // A manual synchronize refills the catalogue through the same path that a Ready
            // availability takes.
            StuffAction.Synchronize -> fillCatalogue()

            is StuffAction.SetLevel -> replaceBuild { it.copy(level = action.level) }
            is StuffAction.SetCharacterClass -> {
                replaceBuild { it.copy(characterClass = action.characterClass) }
                loadClassFigure()
            }
            is StuffAction.SetGender -> {
                // Changing gender reloads both the portraits and the figure. Changing class
                // (above) reloads only the figure.
                replaceBuild { it.copy(gender = action.gender) }
                loadClassPortraits()
                loadClassFigure()
            }
            is StuffAction.SetScroll -> replaceBuild {
                val current = it.scrollSpend[action.element] ?: 0
                it.copy(scrollSpend = it.scrollSpend + (action.element to action.amount.coerceIn(0, current)))
            }
            is StuffAction.SetAllocation -> replaceBuild {
                // Negative points are clamped to 0. No upper bound is applied here.
                it.copy(allocation = it.allocation + (action.element to action.points.coerceAtLeast(0)))
            }
            is StuffAction.SetForgemagic -> replaceBuild {
                val current = it.forgemagic[action.element] ?: 0
                it.copy(forgemagic = it.forgemagic + (action.element to action.amount.coerceIn(0, current)))
            }

            // This replaces the whole scroll map. Every element in Element.Stats gets the level's
            // cap, whatever it held before. For example, at a level whose cap is 100, each stat
            // element becomes 100.
            StuffAction.ScrollEverything -> replaceBuild { build ->
                val cap = GameBalance.stuff.maxScrollsPerElement(build.level)
                build.copy(scrollSpend = Element.Stats.associateWith { cap })
            }
            StuffAction.ResetAllocation -> replaceBuild {
                it.copy(allocation = emptyMap())
            }
            StuffAction.ClearEquipment -> replaceBuild {
                // Every slot stays present as a key mapped to null, rather than the map being
                // emptied.
                it.copy(equipment = EquipmentSlot.values().associateWith { null })
            }

            is StuffAction.SaveBuild -> save(action.name)
            is StuffAction.LoadBuild -> load(action.id)
            StuffAction.DeleteBuild -> forget()
            // Resets to a default BuildDefinition. Level, class, gender, scrolls, allocation and
            // equipment all go back together.
            StuffAction.ResetBuild -> replaceBuild { BuildDefinition() }

            is StuffAction.SetLevelFilter -> narrow { it.copy(levelRange = range(action.minLevel, action.maxLevel)) }
            is StuffAction.SetThreshold -> narrow { it.applyThreshold(action.element, action.value) }

            is StuffAction.ToggleType -> state.value.selection?.slot?.let { slot ->
                narrow { it.toggleType(slot, action.type) }
            }
            // Drops the level range, thresholds and type toggles at once.
            StuffAction.ClearFilters -> narrow { PickerFilters.NONE }

            is StuffAction.SelectSlot -> openPicker(action.slot)
            // Closing the picker also closes any open forge and set-equip flow, so none is left
            // pointing at a slot that is no longer selected.
            StuffAction.CancelSelection -> updateState { it.copy(selection = null, forge = null, setEquip = null) }

            is StuffAction.Search -> {
                // The query is written to state before the search is scheduled, so the scheduled
                // search sees the new text.
                updateState { it.copy(searchQuery = action.query) }; scheduleSearch(true)
            }
            is StuffAction.HoverItem -> previewItem(action.item)

            is StuffAction.Equip -> equip(action.item)
            is StuffAction.ChoosePosition -> choosePosition(action.position)
            is StuffAction.Unequip -> replaceBuild { it.unequip(action.slot, action.position) }

            is StuffAction.OpenSetEquip -> openSetEquip(action.setId)
            is StuffAction.ToggleSetPiece -> updateState {
                it.toggleSetPiece(
                    action.slot,
                    action.occurrenceOffset
                )
            }
            StuffAction.ConfirmSetEquip -> confirmSetEquip()
            StuffAction.CancelSetEquip -> updateState { it.cancelSetPosition() }
            is StuffAction.ChooseSetPosition -> updateState { it.chooseSetPosition(action.slot) }
            StuffAction.ConfirmSetPosition -> confirmSetPosition()

            is StuffAction.OpenForge -> openForge(action.slot, action.position)
            is StuffAction.SetForgeValue -> editForge { f, _ -> f.withValue(action.effect, action.value) }
            is StuffAction.AddForgeExotic -> editForge { f, _ -> f.withExoticAdded(action.effect) }
            is StuffAction.RemoveForgeExotic -> editForge { f, _ -> f.withExoticRemoved(action.effect) }
            StuffAction.ConfirmForge -> confirmForge()
            StuffAction.CancelForge -> updateState { it.copy(forge = null) }

            is StuffAction.OpenTranscendence -> openTranscendence(action.slot, action.position)
            is StuffAction.SelectRune -> updateState { it.selectRune(action.element) }
            StuffAction.ConfirmTranscendence -> confirmTranscendence()
            StuffAction.CancelTranscendence -> updateState { it.copy(transcendence = null) }
            is StuffAction.RemoveTranscendence -> replaceBuild { it.removeTranscendence(action.slot, action.position) }
            is StuffAction.ClearForge -> replaceBuild { it.clearForgeAt(action.slot, action.position) }

            StuffAction.OpenPetLevel -> openPetLevel()
            is StuffAction.SetPetLevelDraft -> updateState { it.updatePetLevel(action.draft) }
            StuffAction.ConfirmPetLevel -> confirmPetLevel()
            StuffAction.CancelPetLevel -> updateState { it.cancelPetLevel() }

            is StuffAction.SetPickerMode -> updateState { it.copy(pickerMode = action.mode) }

            StuffAction.ConsumeHandoff -> consumeHandoff()
            StuffAction.DismissError -> updateState { it.withoutError() }
        }
    }

    private fun start() {
        // Makes start() a one-shot: any later call returns at once, so the availability flow is
        // never collected twice and the editor session is never replaced.
        if (started) return; started = true
        // A fresh editor session is installed before the portrait, figure and look loads start.
        updateState {
            it.copy(
                editor = BuildEditorSession(),
            )
        }
        loadClassPortraits()
        loadClassFigure()
        followFigureLook()

        // This collection lives as long as viewModelScope, and every Ready emission refills the
        // catalogue again, not only the first one.
        viewModelScope.launch {
            observeAvailability()
                .collect { availability ->
                    when (availability) {
                        EncyclopediaAvailability.Checking -> updateState {
                            it.copy(status = CatalogStatus.Checking)
                        }

                        EncyclopediaAvailability.Syncing -> updateState {
                            it.copy(status = CatalogStatus.Syncing)
                        }

                        is EncyclopediaAvailability.Ready -> fillCatalogue()

                        is EncyclopediaAvailability.Failed -> updateState {
                            // A failure sets the Error status and carries the availability message
                            // in UiError.CatalogUnavailable. The rest of the state is kept.
                            it.copy(
                                status = CatalogStatus.Error,
                                error = UiError.CatalogUnavailable(availability.message),
                            )
                        }
                    }
                }
        }
    }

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
    }
}
