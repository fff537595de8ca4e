package fr.selsalin.dostuff.presentation.page.damage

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
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.ElementalStatistics
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.damage.StrikeContext
import fr.selsalin.dostuff.domain.model.damage.TargetPreset
import fr.selsalin.dostuff.domain.model.damage.TargetProfile
import fr.selsalin.dostuff.domain.model.spell.Spell
import fr.selsalin.dostuff.domain.model.spell.SpellLevel
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.damage.ComputeDamageUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListCastableSpellsUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListItemSpellsUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListSpellGradesUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.navigation.HandoffSlot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The damage calculator's state holder.
 *
 * It lifts a build from the handoff channel (or from the saved list), reads the worn sets
 * and the castable spells, computes the character's statistics once, then computes the
 * damage of every source.
 *
 * The target profile is a plain value held here and edited through actions ; it is handed
 * to the engine with each computation.
 */
@Suppress(
    "TooManyFunctions" // action dispatch + the load/analysis/target/icon helpers of one evaluation
)
class DamageViewModel internal constructor(
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val synchronize: SynchronizeEncyclopediaUseCase,
    private val observeSavedBuilds: ObserveSavedBuildsUseCase,
    private val searchEquipment: SearchEquipmentUseCase,
    private val getSet: GetEquipmentSetUseCase,
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listCastableSpells: ListCastableSpellsUseCase,
    private val listItemSpells: ListItemSpellsUseCase,
    private val listSpellGrades: ListSpellGradesUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val computeStats: ComputeBuildStatsUseCase,
    private val computeDamage: ComputeDamageUseCase,
    private val handoff: BuildHandoff,
) : MviViewModel<DamageUiState, DamageAction>(DamageUiState()) {

    /** The worn sets, indexed by id, retained so the statistics recompute locally. */
    private var sets: Map<Int, EquipmentSet> = emptyMap()

    /** Each castable spell with its reached reading, retained so the page redraws without a read. */
    private var spells: List<Pair<Spell, SpellLevel>> = emptyList()

    /** The spells fired by the carried items. */
    private var itemSpells: List<Spell> = emptyList()

    /** The table of grades of each spell, retained so a grade can be re-read locally. */
    private var grades: Map<Int, List<SpellLevel>> = emptyMap()

    /** The grade the user chose for each spell ; the fallback reading stands in otherwise. */
    private var chosenGrades: Map<Int, Int> = emptyMap()

    /** The interpreted source of each reading, so each reading is interpreted once. */
    private val spellSources = mutableMapOf<Pair<Spell, SpellLevel>, DamageSource>()

    /**
     * Set once by start and never reset.
     */
    private var started = false

    init {
        start()
    }

    /** Folds a user intent in and converges. */
    override fun onAction(action: DamageAction) = when (action) {
        is DamageAction.LoadBuild -> load(action.id)
        DamageAction.ConsumeHandoff -> consumeHandoff()
        is DamageAction.SearchBuilds -> updateState { it.copy(buildQuery = action.text) }
        is DamageAction.SetOrder -> updateState {
            // Only re-sorts the sources already computed; no damage is recomputed.
            it.copy(sources = order(it.sources, action.order), order = action.order)
        }
        is DamageAction.SetView -> updateState { it.copy(view = action.view) }
        is DamageAction.SelectSource -> {
            updateState { it.copy(selectedKey = action.key) }
            // Picking a spell whose table is unread triggers that read, which re-analyses once the
            // grades arrive.
            readGradesOf(action.key)
        }
        is DamageAction.SelectGrade -> readAt(action.grade)
        is DamageAction.SetMelee -> {
            // The state must change before reanalyse, because analyse reads its parameters from
            // state.value.
            updateState { it.copy(isMelee = action.isMelee) }
            reanalyse()
        }
        is DamageAction.SetTargetKind -> {
            updateState { it.copy(targetKind = action.kind) }
            reanalyse()
        }
        is DamageAction.SetTargetValue -> {
            updateState { target(it, action.key, action.value) }
            reanalyse()
        }
        is DamageAction.ApplyTargetShortcut -> {
            applyShortcut(action.shortcut)
            reanalyse()
        }
        DamageAction.DismissError -> updateState { it.copy(errorMessage = null) }
        DamageAction.Synchronize -> fillCatalogue()
    }

    private fun start() {
        // A second call would add a second pair of collectors and double every state update.
        if (started) return
        started = true

        viewModelScope.launch { observeSavedBuilds().collect(StartBuildsCollector(this@DamageViewModel)) }
        viewModelScope.launch { observeAvailability().collect(StartAvailabilityCollector(this@DamageViewModel)) }
    }

    /**
     * Reads the characteristics, the element icons and the effect templates once the catalogue
     * is available, then reads the item spells in a separate coroutine.
     */
    internal fun onCatalogueReady() {
        // Characteristics and element icons first, then the effect templates.
        viewModelScope.launch {
            listCharacteristics(false).getOrNull()?.let { loaded ->
                updateState { it.copy(characteristics = loaded) }
                loadCharacteristicIcons(loaded.filter { it.hasIcon })
            }
            loadElementIcons()
            // The effect templates feed the statistics recompute.
            listEffectTemplates().getOrNull()?.let { loaded ->
                updateState { it.copy(effectTemplates = loaded) }
            }
            // Without a build there is nothing to compute; adopt will analyse later with whatever
            // has loaded by then.
            if (state.value.build != null) analyse()
        }
        // Item spells read one grade table each ; they load in their own coroutine.
        viewModelScope.launch { spellRead() }
    }

    /**
     * Reads the item spells and their grade tables, keeps the spells that have one,
     * then re-analyses the current build.
     */
    private suspend fun spellRead() {
        // A failed read counts as no item spells; the tables and icons are not touched.
        val found = listItemSpells().getOrNull() ?: emptyList()
        if (found.isEmpty()) return
        val read = found.mapNotNull { spell ->
            listSpellGrades(spell.id).getOrNull()?.takeIf { it.isNotEmpty() }?.let { spell.id to it }
        }
        // Only spells with a non-empty table are kept. analyse reads the last entry of each table
        // and skips a spell that has none.
        itemSpells = found.filter { spell -> read.any { it.first == spell.id } }
        // Newly read tables replace any older table held for the same spell id.
        grades = grades + read
        loadSpellIcons(itemSpells)
        // Same rule as above: the item spells join the sources of a build already held, and a
        // later adopt picks them up otherwise.
        if (state.value.build != null) analyse()
    }

    /**
     * Reads [key]'s full table if it is a spell not yet read, so a grade can be
     * chosen. A weapon, or a spell already read, is left as it is.
     */
    private fun readGradesOf(key: String) {
        val source = state.value.sources.firstOrNull { it.key == key } ?: return
        if (source.source.kind != SourceKind.SPELL) return
        val spellId = source.source.identifier
        if (grades.containsKey(spellId)) return
        viewModelScope.launch {
            val read = listSpellGrades(spellId).getOrNull() ?: emptyList()
            // The table is stored even when the read fails or comes back empty, so the spell is
            // never read again and readingOf falls back to its default reading.
            grades = grades + (spellId to read)
            if (read.isNotEmpty()) analyse()
        }
    }

    /** Re-reads the selected spell at [grade] from its table. */
    private fun readAt(grade: Int) {
        val entry = state.value.selected ?: return
        if (entry.source.kind != SourceKind.SPELL) return
        // The choice is keyed by spell id, so it survives a re-analysis and a change of build.
        chosenGrades = chosenGrades + (entry.source.identifier to grade)
        reanalyse()
    }

    private fun fillCatalogue() {
        viewModelScope.launch {
            when (val outcome = synchronize()) {
                is Outcome.Success -> Unit
                is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
            }
        }
    }

    // ------------------------------------------------------------------ Build loading

    /** Loads a saved build from the list. */
    private fun load(id: String) {
        viewModelScope.launch {
            updateState {
                it.copy(isLoading = true, buildQuery = "")
            }
            // first() takes a single snapshot of the saved list. A build not in it only clears the
            // loading flag.
            val saved = observeSavedBuilds().first().firstOrNull { it.id == id }
            if (saved == null) {
                updateState { it.copy(isLoading = false) }
                return@launch
            }
            val catalogue = when (val search = searchEquipment(ItemQuery(gameMasterItems = GameMasterVisibility.INCLUDED))) {
                is Outcome.Success -> search.value.associateBy { it.id }
                is Outcome.Failure -> {
                    updateState { it.copy(isLoading = false, errorMessage = DomainErrorText.of(search.error)) }
                    return@launch
                }
            }
            adopt(saved.toDefinition(catalogue), name = saved.name, savedId = saved.id)
        }
    }

    /** Lifts a build the statistics page composed, read once. */
    private fun consumeHandoff() {
        // take gives null when nothing waits in the slot, and the page then keeps its current
        // build.
        val definition = handoff.take(HandoffSlot.TO_DAMAGE) ?: return
        viewModelScope.launch {
            adopt(definition, name = "Build en cours", savedId = null)
        }
    }

    /**
     * The previous build's sources and selection are cleared at once, so nothing stale shows while
     * this one loads. isLoading stays true until analyse writes its result.
     */
    private suspend fun adopt(definition: BuildDefinition, name: String, savedId: String?) {
        updateState {
            it.copy(
                isLoading = true,
                build = definition,
                buildName = name,
                savedBuildId = savedId,
                sources = emptyList(),
                selectedKey = null,
            )
        }
        loadItemIcons(definition.loadout.equipped)
        // The sets must be held before analyse, because computeStats reads them to add set
        // bonuses.
        loadWornSets(definition)

        // The spells are read once ; the page then redraws without a single call.
        val castable = listCastableSpells(
            breedId = definition.characterClass.breedId,
            characterLevel = definition.level,
        ).getOrNull() ?: emptyList()
        // A build adopted meanwhile owns the spell list.
        if (state.value.build !== definition) return
        spells = castable
        updateState { it.copy(hasSpells = spells.isNotEmpty()) }
        loadSpellIcons(spells.map { it.first })

        analyse()
    }

    /** Reads the sets worn by [definition]'s items that are not held yet. */
    private suspend fun loadWornSets(definition: BuildDefinition) {
        val wanted = definition.loadout.equipped.mapNotNull { it.setId }.toSet()
        // Only ids not yet held are fetched. A set whose read failed stays missing and is asked
        // for again on the next adopt.
        val missing = wanted.filterNot { sets.containsKey(it) }
        if (missing.isEmpty()) return
        val loaded = missing.mapNotNull { id -> getSet(id).getOrNull()?.let { id to it } }
        if (loaded.isNotEmpty()) sets = sets + loaded
    }

    /** Reanalyzes against the sources already read, for when the parameters change. */
    private fun reanalyse() {
        // No build, no sources to recompute.
        if (state.value.build == null) return
        viewModelScope.launch { analyse() }
    }

    // ------------------------------------------------------------------ The analysis

    /**
     * Computes the character's statistics once, then the damage of every source that hits,
     * then keeps the selected source while it still stands.
     */
    @Suppress(
        "LongMethod" // statistics recompute, source build per family, then the selection carry-over
    )
    private suspend fun analyse() {
        val current = state.value
        val build = current.build ?: return
        // The statistics are computed once per analysis and shared by every source below.
        val stats = computeStats(build, sets, current.effectTemplates)
        val context = StrikeContext(current.isMelee)
        val target = targetOf(current)

        // DamageSource.ofWeapon gives null for a weapon that deals no damage, and that weapon is
        // left out.
        val sources = buildList {
            // The wielded weapon, when it strikes at all.
            weaponOf(build)?.let { weapon ->
                DamageSource.ofWeapon(weapon) { it.element }?.let { source ->
                    add(
                        AnalysedSource(
                            key = WEAPON_KEY_PREFIX + source.identifier,
                            source = source,
                            report = computeDamage(source, stats, context, target),
                            iconId = weapon.iconId,
                            subtitle = DamageLabels.weaponSubtitle(weapon.typeName, weapon.level),
                            null,
                        ),
                    )
                }
            }
            // The castable spells, analyzed at the grade the user chose (the reached one by default).
            spells.forEach { (spell, reached) ->
                val reading = readingOf(spell, reached)
                // A carried spell keeps the grade the build reached, so the page can mark it next
                // to the chosen one.
                add(
                    analysedSpell(
                        spell, reading, DamageLabels.spellSubtitle(reading.grade, spell.isCommon),
                        SourceOrigin.CARRIED, reached.grade, stats, context, target,
                    ),
                )
            }
            // The spells the equipment fires, at the grade the user chose, else the last one read.
            itemSpells.forEach { spell ->
                val best = grades[spell.id]?.lastOrNull() ?: return@forEach
                // Item spells default to the last grade read, with no reached grade (null below).
                val reading = readingOf(spell, best)
                add(
                    analysedSpell(
                        spell, reading, DamageLabels.itemSpellSubtitle(spell.family, reading.grade),
                        SourceOrigin.ITEM, null, stats, context, target,
                    ),
                )
            }
        }

        // Sorting happens here, before the selection is carried over, so that "first" means first
        // in the displayed order. A selected key that vanished falls to the first source, or to
        // null when there are no sources.
        updateState {
            val ordered = order(sources, it.order)
            val key = it.selectedKey?.takeIf { selected -> ordered.any { source -> source.key == selected } }
                ?: ordered.firstOrNull()?.key
            it.copy(isLoading = false, stats = stats, sources = ordered, selectedKey = key)
        }
        // The selected source may be a spell not yet read : bring its grades up.
        state.value.selectedKey?.let(::readGradesOf)
    }

    /** Computes [spell]'s damage at [level] and files it as a source of [origin]. */
    @Suppress("LongParameterList") // the reading and its computation context
    private fun analysedSpell(
        spell: Spell,
        level: SpellLevel,
        subtitle: String,
        origin: SourceOrigin,
        /** The grade the build reached, or null for an item spell. */
        reachedGrade: Int?,
        stats: BuildStats,
        context: StrikeContext,
        target: TargetProfile,
    ): AnalysedSource {
        // Each reading is interpreted once.
        val source = spellSources.getOrPut(spell to level) { DamageSource.ofSpellLevel(spell, level) }
            .withSpellModifiers(state.value.build?.loadout?.equipped?.flatMap { it.spellModifiers }.orEmpty())
        // The cache holds the bare reading only. The loadout's spell modifiers are applied on
        // every analysis, so a change of equipment always reaches the result and never alters the
        // cached entry.
        return AnalysedSource(
            key = SPELL_KEY_PREFIX + spell.id,
            source = source,
            report = computeDamage(source, stats, context, target),
            iconId = spell.iconId,
            subtitle = subtitle,
            null,
            origin = origin,
            grades = grades[spell.id].orEmpty().map { it.grade },
            grade = level.grade,
            reachedGrade = reachedGrade,
        )
    }

    /** The reading to analyze [spell] at : the grade the user chose, else [fallback]. */
    private fun readingOf(spell: Spell, fallback: SpellLevel): SpellLevel {
        val read = grades[spell.id].orEmpty()
        // A chosen grade that is missing from the table (table not read yet, or number absent)
        // gives null, so the fallback reading is used.
        val chosen = chosenGrades[spell.id]?.let { number -> read.firstOrNull { it.grade == number } }
        return chosen ?: fallback
    }

    // ------------------------------------------------------------------ The target profile

    /** Applies [value] to [key] : the incoming percent (-1001), the flat reduction (-1000), or a statistic. */
    private fun target(current: DamageUiState, key: Int, value: Int?): DamageUiState = when (key) {
        -1001 -> current.copy(targetIncomingPercent = value)
        -1000 -> current.copy(targetFlatReduction = value)
        else -> current.copy(
            targetValues = if (value == null) current.targetValues - key else current.targetValues + (key to value),
        )
    }

    /** Replaces the profile by [shortcut]'s. */
    private fun applyShortcut(shortcut: TargetShortcut) {
        val profile = when (shortcut) {
            // A target like the wearer, minus its wearer-only parameters.
            TargetShortcut.LIKE_ME -> {
                // Without computed statistics the profile is left as it is. The reanalyse that
                // follows still runs.
                val statistics = state.value.stats ?: return
                // Only resistances and the listed ids are copied. Damage-side statistics of the
                // wearer are left out.
                TargetProfile(
                    isPlayer = true,
                    values = statistics.values.filterKeys { it in TARGET_STATISTICS },
                )
            }
            TargetShortcut.ORDINARY_PLAYER -> TargetPreset.GEARED_PLAYER.profile()
            TargetShortcut.RESISTANT_PLAYER -> TargetPreset.RESISTANT_PLAYER.profile()
            TargetShortcut.MONSTER -> TargetPreset.COMMON_MONSTER.profile()
        }
        // A flat reduction of 0 is stored as null, and targetOf turns null back into 0. The
        // incoming percent is always cleared by a shortcut.
        updateState {
            it.copy(
                targetKind = if (profile.isPlayer) TargetKind.PLAYER else TargetKind.MONSTER,
                targetValues = profile.values,
                targetFlatReduction = profile.flatReductions.takeIf { flat -> flat != 0 },
                targetIncomingPercent = null,
            )
        }
    }

    /** Assembles the engine profile from what the page holds. */
    private fun targetOf(current: DamageUiState): TargetProfile =
        if (current.targetKind == TargetKind.NONE) {
            // With no target kind, the stored values are kept but ignored.
            TargetProfile.None
        } else {
            // An incoming percent of 100 adds no entry. For example, null or 100 gives an empty
            // list, and 80 gives [80].
            TargetProfile(
                isPlayer = current.isTargetPlayer,
                values = current.targetValues,
                incomingMultipliers = listOfNotNull(current.targetIncomingPercent?.takeIf { it != 100 }),
                flatReductions = current.targetFlatReduction ?: 0,
            )
        }

    // ------------------------------------------------------------------ Selection helpers

    /** The wielded weapon : the first item in the weapon position. */
    private fun weaponOf(build: BuildDefinition): EquipmentItem? =
        build.loadout.positionsOf(EquipmentSlot.WEAPON).firstOrNull()

    /**
     * Every order after the first key breaks ties by name. For example, two sources both expecting
     * 120 are listed alphabetically.
     */
    private fun order(sources: List<AnalysedSource>, order: SourceOrder): List<AnalysedSource> =
        when (order) {
            SourceOrder.EXPECTATION -> sources.sortedWith(
                DamageViewModelOrderThenBy1(DamageViewModelOrderCompareByDescending1()),
            )
            SourceOrder.PER_ACTION_POINT -> sources.sortedWith(
                DamageViewModelOrderThenBy2(DamageViewModelOrderCompareByDescending2()),
            )
            // Ascending, so the cheapest source comes first, unlike the other numeric orders.
            SourceOrder.ACTION_POINT_COST -> sources.sortedWith(
                DamageViewModelOrderThenBy3(DamageViewModelOrderCompareBy1()),
            )
            SourceOrder.NAME -> sources.sortedWith(DamageViewModelOrderSortedBy1())
        }

    // ------------------------------------------------------------------ Icon loading

    /** Downloads the not-yet-held icons of [items], keyed by icon id. */
    private suspend fun loadItemIcons(items: List<EquipmentItem>) {
        val wanted = items.map { it.iconId }.distinct()
        // Icons already held are skipped. A failed download stays missing and is tried again on
        // the next call.
        val missing = wanted.filterNot { it in state.value.itemIcons }
        val loaded = missing.mapNotNull { iconId ->
            loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
        }
        if (loaded.isNotEmpty()) {
            updateState { it.copy(itemIcons = it.itemIcons + loaded) }
        }
    }

    /** Downloads the not-yet-held icons of [wanted] spells. */
    private suspend fun loadSpellIcons(wanted: List<Spell>) {
        val iconIds = wanted.map { it.iconId }.distinct()
        val missing = iconIds.filterNot { it in state.value.spellIcons }
        val loaded = missing.mapNotNull { iconId ->
            loadAsset(GameAsset.spell(iconId)).getOrNull()?.let { iconId to it }
        }
        if (loaded.isNotEmpty()) {
            updateState { it.copy(spellIcons = it.spellIcons + loaded) }
        }
    }

    /** Downloads [characteristics]' icons, keyed by characteristic id. */
    private suspend fun loadCharacteristicIcons(characteristics: List<Characteristic>) {
        // These are not checked against the held icons, so each call downloads all of them again.
        val loaded = characteristics.mapNotNull { characteristic ->
            loadAsset(GameAsset.characteristic(characteristic.asset)).getOrNull()
                ?.let { characteristic.id to it }
        }
        if (loaded.isNotEmpty()) {
            updateState { it.copy(characteristicIcons = it.characteristicIcons + loaded) }
        }
    }

    /** Downloads the common damage elements' icons. */
    private suspend fun loadElementIcons() {
        // Elements whose asset fails to load simply get no icon entry.
        val loaded = ELEMENT_ASSETS.mapNotNull { (element, asset) ->
            loadAsset(GameAsset.characteristic(asset)).getOrNull()?.let { element to it }
        }
        if (loaded.isNotEmpty()) {
            updateState { it.copy(elementIcons = it.elementIcons + loaded) }
        }
    }

    private companion object {
        const val WEAPON_KEY_PREFIX = "weapon-"
        const val SPELL_KEY_PREFIX = "spell-"

        /**
         * The statistics a target profile keeps when it is read from its wearer : the elemental
         * resistances of every element, plus a fixed set of statistic ids.
         */
        val TARGET_STATISTICS: Set<Int> = buildSet {
            Element.entries.forEach { element ->
                ElementalStatistics.of(element).let {
                    add(it.percentResistanceId)
                    add(it.flatResistanceId)
                }
            }
            addAll(listOf(101, 87, 85, 142, 141, 124, 121))
        }

        /** The characteristic asset of each damage element's icon. */
        val ELEMENT_ASSETS = mapOf(
            Element.NEUTRAL to "tx_neutral",
            Element.EARTH to "tx_strength",
            Element.FIRE to "tx_intelligence",
            Element.WATER to "tx_chance",
            Element.AIR to "tx_agility",
        )
    }
}
