package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.navigation.HandoffSlot
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class StuffViewModel @Inject constructor(
    private val searchEquipment: SearchEquipmentUseCase,
    private val observeSavedBuilds: ObserveSavedBuildsUseCase,
    private val deleteBuild: DeleteSavedBuildUseCase,
    private val computeStats: ComputeBuildStatsUseCase,
    private val handoff: BuildHandoff,
) : MviViewModel<StuffUiState, StuffAction, StuffEffect>(state = StuffUiState()) {

    private var searchJob: Job? = null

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
            val everything = ItemQuery(visibility = GameMasterVisibility.INCLUDED)
            // A failed search gives an empty catalogue rather than aborting the load.
            val catalogue = searchEquipment(everything).getOrNull().orEmpty().associateBy { it.id }
            val build = saved.toDefinition(catalogue)
            updateState {
                it.copy(
                    build = build,
                    stats = computeStats(build, it.sets, it.effectTemplates, it.progressions),
                    selection = null,
                    preview = null,
                    previewStats = null,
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
                is Outcome.Failure -> updateState { it.copy(error = DomainErrorText.of(result.error)) }
            }
        }
    }

    /** Applique une modif des filtres du picker et relance la recherche. */
    private fun narrow(transform: (PickerFilters) -> PickerFilters) {
        updateState { it.narrow(transform) }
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
        updateState { it.openPickerForSlot(slot) }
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
            if (debounce) delay(PICKER_DEBOUNCE_MS)
            runSearch(slot)
        }
    }

    /** Tap sur une icône : affiche l'aperçu (ou l'efface sur null) — sans équiper. */
    private fun previewItem(item: EquipmentItem?) {
        if (item == null) updateState { it.clearPreview() } else updateState { it.previewItem(item) }
    }

    /**
     * Équipe l'item : directement dans son emplacement, ou ouvre le choix de position quand le
     * slot a plusieurs cases.
     */
    private fun equip(item: EquipmentItem) {
        // Null means the slot has several positions, so the user picks one first.
        val emplacement = state.value.build.loadout.positionFor(item.slot)
        if (emplacement == null) {
            updateState { it.beginPositionChoice(item) } // plusieurs cases possibles -> choix
        } else {
            replaceBuild { it.equip(item, emplacement) }
            updateState { it.clearPreview().closeSelection() }
        }
    }

    /** Équipe l'item en attente dans la case choisie. */
    private fun choosePosition(position: Int) {
        // Without a pending item there is nothing to place.
        val pending = state.value.selection?.pendingItem ?: return
        replaceBuild { it.equip(pending, position) }
        updateState { it.clearPreview().closeSelection() }
    }

    /** Consomme un build transmis par le `BuildHandoff` : il remplace le build courant. */
    private fun consumeHandoff() {
        // Null means no build is waiting, and nothing changes.
        val incoming = handoff.take(HandoffSlot.TO_STUFF) ?: return
        replaceBuild { incoming }
        // Selection, search and error belong to the replaced build, so they are cleared.
        updateState { it.closeSelection().clearSearch().clearError() }
        loadClassPortraits()
        loadClassFigure()
        // Puis les icônes d'items et de runes du build reçu.
        viewModelScope.launch {
            loadItemIcons(incoming.loadout.equipped)
            loadRuneIcons(incoming)
        }
    }
}
