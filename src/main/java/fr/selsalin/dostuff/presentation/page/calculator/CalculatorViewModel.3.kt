/*
 * Backs the calculator screen with one state object that several coroutines keep up to date.
 * Calling start launches them. One collector watches item lists together with level and gender to
 * refresh stats and spells. Others derive the figure look and the attack preview from the state.
 * The rest copy preferences and encyclopedia availability into the state. Ban edits and ban
 * searches run as separate jobs, and observers that read the state filter it with
 * distinctUntilChanged, so their own updates don't trigger them again.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildLoadout
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class CalculatorViewModel(
    private val observeItemLists: ObserveItemListsUseCase,
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val loadFigureCatalog: LoadFigureCatalogUseCase,
) : MviViewModel<CalculatorUiState, CalculatorEvent>(CalculatorUiState()) {

    /**
     * Set by the first start call; any later call returns early, so no collector is launched
     * twice.
     */
    private var started = false
    /**
     * Holds the running ban search so that a newer query can cancel it first.
     */
    private var banSearchJob: Job? = null

    private fun start() {
        if (started) return
        started = true
        // Only a change in the level and gender pair retriggers this collector, not the lists
        // write below. collectLatest cancels a refresh still running when new input arrives.
        viewModelScope.launch {
            observeItemLists()
                .combine(
                    state.map { it.level to it.gender }.distinctUntilChanged(),
                ) { lists, (level, gender) -> Triple(lists, level, gender) }
                .collectLatest { (lists, level, gender) ->
                    updateState { it.copy(lists = lists.value) }
                    // Runs after the lists are stored in the state, and it is given the same lists
                    // value directly.
                    refreshStats(level, gender, lists.value)
                    refreshSpells(level)
                }
        }
        loadClassPortraits()
        loadClassFigure()
        followFigureLook()
        followAttackSources()
        viewModelScope.launch {
            // Each preferences emission overwrites level and gender, which in turn reruns the
            // stats and spells refresh above.
            observePreferences().collect { prefs ->
                updateState {
                    it.copy(level = prefs.defaultLevel, gender = prefs.defaultGender)
                }
            }
        }
        viewModelScope.launch {
            observeAvailability().collect { available ->
                updateState { it.copy(encyclopediaAvailable = available) }
            }
        }
    }

    private fun editBans(itemId: Int?, banned: Boolean) {
        val current = currentState
        // Ignored while a search or a ban edit is already in progress.
        if (current.isSearching || current.isEditingBans) return
        updateState { it.copy(statsError = null, editedBanCount = null) }
        viewModelScope.launch {
            val bans = currentState.bans
            // With bans {3}, itemId 5 and banned true, this gives {3, 5}; with banned false it
            // gives {3}. A null itemId commits the current set unchanged.
            val proposed = when {
                itemId == null -> bans
                banned -> bans + itemId
                else -> bans - itemId
            }
            commitBans(proposed)
        }
    }

    fun searchBanned(text: String) {
        banSearchJob?.cancel()
        // isSearching is true only for non-blank text.
        updateState { it.copy(banQuery = text, isSearching = text.isNotBlank()) }
        banSearchJob = viewModelScope.launch {
            runCatching { searchItemsPaged(text) }
                .onSuccess { page ->
                    updateState { it.copy(searchResults = page.items, isSearching = false) }
                }
                .onFailure { e -> if (e !is CancellationException) updateState { it.copy(isSearching = false) } }
        }
    }

    private fun toggleAttack(proposed: DamageSource) {
        updateState { current ->
            val sources = current.attackSources
            // Toggles membership: a source already present is removed, and an absent one is added.
            current.copy(attackSources = if (proposed in sources) sources - proposed else sources + proposed)
        }
    }

    private fun followAttackSources() {
        viewModelScope.launch {
            // A new set of sources cancels any preview load still pending for the previous set.
            state.map { it.attackSources }.distinctUntilChanged().collectLatest { sources ->
                val spell = sources.filterIsInstance<DamageSource.Spell>()
                // Only the first spell among the sources drives the preview. With no spell, both
                // this value and spellContext are null.
                val primarySpell = spell.firstOrNull()
                val spellContext = primarySpell?.let { s ->
                    refreshingPreviewData(
                        spellsByElement = { spellApplierPose(s, it.gender) },
                        posesByElement = { s.discriminant.bladePoses(it.gender) },
                    ).getOrNull()
                }
                updateState {
                    withAttackPreview(it, sources, primarySpell, spellContext)
                }
            }
        }
    }

    /**
     * Keeps the figure's look in sync with the current build, using the loaded
     * figure catalog. The look is distinct-until-changed, so unrelated state
     * updates don't rebuild it.
     */
    private fun followFigureLook() {
        viewModelScope.launch {
            val catalog =
                loadFigureCatalog().getOrNull()
                    ?: run { return@launch }
            state.map { current -> figureLook(figureBuild(current), catalog) }
                .distinctUntilChanged()
                .collect { look ->
                    updateState { it.copy(figureLook = look) }
                }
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

}
