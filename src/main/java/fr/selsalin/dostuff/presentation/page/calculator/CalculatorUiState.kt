package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.MachineUsage
import fr.selsalin.dostuff.domain.model.SlotType
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildLoadout
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective
import fr.selsalin.dostuff.domain.model.optimize.ForgePolicy
import fr.selsalin.dostuff.domain.model.optimize.ForgeTieBreak
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.StatSubstitution
import fr.selsalin.dostuff.domain.model.optimize.TranscendencePolicy
import fr.selsalin.dostuff.presentation.mvi.UiState
import fr.selsalin.dostuff.presentation.page.stuff.PickerFilters
import fr.selsalin.dostuff.presentation.page.stuff.PickerMode

/**
 * Everything the workbench shows, as one immutable value (`MVI`). The search itself
 * lives in [CalculatorPhase].
 */
@Immutable
data class CalculatorUiState(
    val availability: EncyclopediaAvailability = EncyclopediaAvailability.Absent,

    // --- The objective being worked on. ---
    val objective: List<ObjectiveLine> = DEFAULT_OBJECTIVE,

    val attacks: List<DamageObjective> = emptyList(),
    val attackSources: List<DamageSource> = emptyList(),
    /** The attack icons, keyed `(kind, id)`. */
    val attackIcons: Map<Pair<SourceKind, Int>, ByteArray> = emptyMap(),
    val attacksLoading: Boolean = false,
    val attackNotice: String? = null,

    val strategy: ObjectiveStrategy = ObjectiveStrategy.WEIGHTED,
    val isObjectivePickerOpen: Boolean = false,

    // --- The constraints it must satisfy. ---
    val defaults: CalculatorDefaults = CalculatorDefaults.default,
    val minimums: Map<Int, Int> = DEFAULT_MINIMUMS,
    val isMinimumPickerOpen: Boolean = false,
    val allowSubstitutes: Boolean = true,

    // --- Which own stats may cover another. ---
    val substitutions: Set<StatSubstitution> = emptySet(),
    val isSubstitutePickerOpen: Boolean = false,

    // --- How the forgemagie enters the pass. ---
    val forge: ForgePolicy = CalculatorDefaults.default.forge,
    val transcendence: TranscendencePolicy = TranscendencePolicy.Disabled,

    // --- The host's own figures. ---
    val level: Int = 200,
    val characterClass: CharacterClass = CharacterClass.default,
    val gender: Gender = Gender.default,
    /** The scrolls, 100 by default. */
    val scrollAll: Int = 100,
    /** Whether external figures are counted as satisfied (`CalculatorDefaults.assumeExternalSatisfied`). */
    val assumeExternal: Boolean = true,

    // --- The items left out of the search, by the reader. ---
    /** The banned items, by id (empty = none). */
    val bannedItemIds: Set<Int> = emptySet(),
    /** The same, resolved to items. */
    val bannedItems: List<EquipmentItem> = emptyList(),
    /** What the reader is writing in the ban picker. */
    val banQuery: String = "",
    /** The items the ban picker offers for [banQuery]. */
    val banCandidates: List<EquipmentItem> = emptyList(),
    /** True once the item lists have been loaded. */
    val itemListsLoaded: Boolean = false,
    val isEditingBans: Boolean = false,

    // --- The equipment worn beyond the character's own loadout. ---
    val externalItems: List<ExternalItem> = emptyList(),
    val isExternalListOpen: Boolean = false,

    // --- The manual loadout, and the slot being picked. ---
    /** Items forced into the search. */
    val pinned: Map<LoadoutPosition, EquipmentItem> = emptyMap(),
    val picking: LoadoutPosition? = null,
    val searchText: String = "",
    val pickerMode: PickerMode = PickerMode.LIST,
    val filters: PickerFilters = PickerFilters(),
    val slotTypes: List<SlotType> = emptyList(),
    val candidates: List<EquipmentItem> = emptyList(),
    val hoveredItemId: Int? = null,

    // --- The search, in the one phase it can be in. ---
    val phase: CalculatorPhase = CalculatorPhase.Idle,
    /** The machine's current usage, if known. */
    val machineUsage: MachineUsage? = null,
    /** The progress samples of the search. */
    val progress: List<ProgressSample> = emptyList(),
    val isDetailOpen: Boolean = false,
    /** What the build scores, once asked. */
    val stats: BuildStats? = null,

    /** The sets worn on the board, keyed by id. */
    val sets: Map<Int, EquipmentSet> = emptyMap(),

    /** The request [stats] answered. */
    val askedRequest: OptimizationRequest? = null,
    /** Where the answer was exported, if it was. */
    val exportedTo: String? = null,

    /**
     * The objective and the constraints the answer actually runs on, frozen when the
     * pass started. The live lists decide what the *next* pass asks.
     */
    val askedObjective: List<ObjectiveLine> = emptyList(),
    val askedSubstitutions: Set<StatSubstitution> = emptySet(),
    val askedForge: ForgePolicy = ForgePolicy.Disabled,
    // Frozen too, and for the same reason.
    val askedTranscendence: TranscendencePolicy = TranscendencePolicy.Disabled,

    /** How long the last pass took. */
    val elapsedMillis: Long = 0L,

    // --- The art, keyed by what it draws. ---
    val characteristics: List<Characteristic> = emptyList(),
    val characteristicIcons: Map<Int, ByteArray> = emptyMap(),
    val itemIcons: Map<Int, ByteArray> = emptyMap(),
    val slotIcons: Map<EquipmentSlot, ByteArray> = emptyMap(),
    val classIcons: Map<Int, ByteArray> = emptyMap(),

    /** The host's figure. */
    val figure: ByteArray? = null,

    /** The animated figure. */
    val animatedFigure: Figure? = null,

    /** The character's emblem. */
    val emblem: ByteArray? = null,

    /** The element icons, keyed by element. */
    val elementIcons: Map<Element, ByteArray> = emptyMap(),

    /** The effect templates, keyed by effect id. */
    val effectTemplates: Map<Int, EffectTemplate> = emptyMap(),

    /** The set names, keyed by set id. */
    val setNames: Map<Int, String> = emptyMap(),

    /** Where the build was saved, if it was. */
    val savedAs: String? = null,
    /** The error to show, if any. */
    val errorMessage: String? = null,
) : UiState {

    /**
     * Applies stored defaults: the first time all of them, afterwards only the
     * objective and forge weightings.
     */
    fun seededWith(stored: CalculatorDefaults, isFirst: Boolean): CalculatorUiState =
        if (!isFirst) {
            // On later seeds only the two weightings change. The reader's strategy, minimums,
            // substitutes and the rest of the forge policy (its tie-break included) stay as they
            // are. The weighting goes into both `defaults.forge` and the live `forge`, so the
            // stored view and the policy the next pass uses agree.
            copy(
                defaults = defaults.copy(
                    objectiveWeighting = stored.objectiveWeighting,
                    forge = defaults.forge.copy(weighting = stored.forge.weighting),
                ),
                forge = forge.copy(weighting = stored.forge.weighting),
            )
        } else {
            // The first seed adopts the stored defaults wholesale. The forge tie-break is always
            // forced to `ForgeTieBreak.MOST_STATISTICS`, whatever was stored. The transcendence
            // policy is not touched on either path.
            copy(
                strategy = stored.strategy,
                defaults = stored,
                minimums = buildMap {
                    // The stored minimums replace the map outright, so `DEFAULT_MINIMUMS` does not
                    // survive a first seed. A value of zero or below leaves its key out rather
                    // than storing a zero threshold. For example, stored 11 action points and 0
                    // movement points give `{1=11}`. If both are zero, the map is empty and no
                    // threshold applies.
                    if (stored.minimumActionPoints > 0) put(1, stored.minimumActionPoints)
                    // Key `23` is the movement-points key, and `1` above is action points, the
                    // same keys `DEFAULT_MINIMUMS` uses. Both places must change together, or a
                    // seeded map and the default map would describe different characteristics.
                    if (stored.minimumMovementPoints > 0) put(23, stored.minimumMovementPoints)
                },
                allowSubstitutes = stored.allowSubstitutes,
                forge = stored.forge.copy(tieBreak = ForgeTieBreak.MOST_STATISTICS),
                assumeExternal = stored.assumeExternalSatisfied,
            )
        }

    /** Whether the catalogue is ready to search against. */
    val isCatalogueReady: Boolean get() = availability is EncyclopediaAvailability.Ready

    /** `true` only while the search is running. Derived from the phase, and from nothing else. */
    val isSearching: Boolean get() = phase is CalculatorPhase.Searching

    /** The build the calculator is inspecting, if any — one place, read everywhere. */
    val boardBuild: BuildDefinition?
        get() = when (val found = phase) {
            is CalculatorPhase.Searching -> found.bestBuild
            is CalculatorPhase.Proven -> found.result.build
            is CalculatorPhase.Stopped -> found.build
            else -> null
        }

    /** The item at [position]: the pinned one, else the board build's. */
    fun itemAt(position: LoadoutPosition): EquipmentItem? =
        pinned[position] ?: boardBuild?.loadout?.positionsOf(position.slot)?.getOrNull(position.index)

    /** The shown loadout: every position of every slot, with the item [itemAt] finds there. */
    val shownLoadout: BuildLoadout
        get() = BuildLoadout(
            EquipmentSlot.entries.associateWith { slot ->
                List(slot.capacity) { index -> itemAt(LoadoutPosition(slot, index)) }
            },
        )

    /** The board build with the pinned items equipped. */
    val shownBuild: BuildDefinition?
        get() = boardBuild?.let { built ->
            pinned.entries.fold(built) { build, (position, item) ->
                build.equipping(item, position.index) }
        }

    /** The pinned items, by id. */
    val pinnedItemIds: Map<LoadoutPosition, Int> get() = pinned.mapValues { (_, item) -> item.id }

    /** The types of the slot being picked. */
    val typesOfPickedSlot: List<SlotType>
        get() = picking?.slot?.let { slot -> slotTypes.filter { type -> type.slot == slot } } ?: emptyList()

    /** What is ticked for the slot being picked. */
    val selectedTypes: Set<String> get() = picking?.slot?.let { filters.typesFor(it) } ?: emptySet()

    /** The hovered candidate, if any. */
    val hoveredItem: EquipmentItem?
        get() = hoveredItemId?.let { id -> candidates.firstOrNull { item -> item.id == id } }

    // These constants are only the constructor defaults, and they apply until `seededWith` runs
    // with `isFirst = true`. Keys in `DEFAULT_MINIMUMS` are characteristic ids, and values are the
    // minimum each build must reach.
    companion object {
        /** Empty: the question is the reader's to ask. */
        private val DEFAULT_OBJECTIVE: List<ObjectiveLine> = emptyList()

        /** The thresholds a build has to clear: `1` (action points) 12, `23` (movement points) 6. */
        private val DEFAULT_MINIMUMS: Map<Int, Int> = mapOf(1 to 12, 23 to 6)
    }
}
