package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.encyclopedia.dto.SpellEffectDto
import fr.selsalin.dostuff.data.encyclopedia.mapper.EncyclopediaMapper
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.SearchText
import fr.selsalin.dostuff.domain.common.SearchWord
import fr.selsalin.dostuff.domain.model.AppearanceItem
import fr.selsalin.dostuff.domain.model.AppearanceType
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EncyclopediaFacets
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemEffect
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.ResourceItem
import fr.selsalin.dostuff.domain.model.ResourceType
import fr.selsalin.dostuff.domain.model.WeaponProfile
import fr.selsalin.dostuff.domain.model.damage.AttackZone
import fr.selsalin.dostuff.domain.model.spell.SpellModifier
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import kotlinx.coroutines.withContext
import fr.selsalin.dostuff.data.encyclopedia.search as searchItems
import fr.selsalin.dostuff.data.encyclopedia.searchResources as searchResourceItems
import fr.selsalin.dostuff.data.encyclopedia.searchAppearance as searchAppearanceItems
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Encyclopedia access backed by the local SQLDelight catalogue, which
 * [synchronize] fills from DofusDB.
 *
 * Items, resources, appearance items, characteristics and sets are read from
 * the catalogue once and kept resident, together with their search indexes.
 *
 * @property database the generated SQLDelight database ([DofusDatabase]).
 * @property client the DofusDB client.
 * @property dispatchers execution contexts.
 */
class EncyclopediaRepositoryImpl(
    internal val database: DofusDatabase,
    internal val client: DofusDbClient,
    private val dispatchers: DispatcherProvider,
) : EncyclopediaRepository {

    /**
     * Starts Absent; the init block below may promote it to Ready from the stored sync state.
     */
    internal val availability =
        MutableStateFlow<EncyclopediaAvailability>(EncyclopediaAvailability.Absent)

    /** Guards the resident caches against concurrent first use. */
    internal val loadLock = Mutex()

    /** Equipment, read once per process and kept resident. */
    @Volatile internal var residentItems: List<EquipmentItem>? = null

    /** Characteristic rows, read once per process and kept resident. */
    @Volatile internal var residentCharacteristics: List<Characteristic>? = null

    /** Searchable tokens per item, built once. */
    @Volatile internal var residentSearchIndex: Map<Int, List<SearchWord>>? = null

    /** Resources, read once per process and kept resident. */
    @Volatile internal var residentResources: List<ResourceItem>? = null

    /** Searchable tokens per resource, built once. */
    @Volatile internal var residentResourceIndex: Map<Int, List<SearchWord>>? = null

    /** Appearance items, read once per process and kept resident. */
    @Volatile internal var residentAppearance: List<AppearanceItem>? = null

    /** Searchable tokens per appearance item, built once. */
    @Volatile internal var residentAppearanceIndex: Map<Int, List<SearchWord>>? = null

    /** Characteristic ids keyed by criterion keyword, read once per process. */
    @Volatile internal var criteriaKeywords: Map<String, Int>? = null

    /**
     * This query runs synchronously on whichever thread constructs the repository, not on
     * dispatchers.io.
     */
    init {
        // A catalogue left over from a previous session makes the encyclopedia
        // usable before any network call.
        val stored = database.syncStateQueries.select().executeAsOneOrNull()
        // A stored row with zero items is treated like no catalogue, so availability stays Absent
        // until a sync succeeds.
        if (stored != null && stored.itemCount > 0) {
            availability.value = EncyclopediaAvailability.Ready(
                itemCount = stored.itemCount.toInt(),
                filledAtEpochMilli = stored.completedAt,
            )
        }
    }

    /**
     * A StateFlow replays the current availability to each new collector, so the UI gets a value
     * immediately.
     */
    override fun observeAvailability(): Flow<EncyclopediaAvailability> =
        availability.asStateFlow()

    /**
     * The whole refresh runs on the IO dispatcher, and its failures carry the UPSTREAM source
     * label.
     */
    override suspend fun synchronize(): Outcome<Int> = withContext(dispatchers.io) {
        // Capture what the UI currently shows before the refresh; on failure
        // the availability is restored to this snapshot.
        val shownBeforeTheCall = availability.value
        val outcome = outcomeCatching(UPSTREAM) { synchronizeOutcome() }
        // The snapshot overwrites whatever availability was set during the failed attempt, so a
        // catalogue that was Ready stays Ready after a network error. A successful outcome leaves
        // the value as the refresh set it.
        if (outcome is Outcome.Failure) availability.value = shownBeforeTheCall
        outcome
    }

    // Any exception while loading or filtering comes back as a failure labelled CATALOGUE.
    override suspend fun search(query: ItemQuery): Outcome<List<EquipmentItem>> = searchItems(query)

    override suspend fun searchResources(query: ItemQuery): Outcome<List<ResourceItem>> =
        searchResourceItems(query)

    override suspend fun resourceById(id: Int): Outcome<ResourceItem> =
        withContext(dispatchers.io) { ResourceItemLookup(id, this@EncyclopediaRepositoryImpl)() }

    override suspend fun resourceTypes(): Outcome<List<ResourceType>> =
        withContext(dispatchers.io) { outcomeCatching(CATALOGUE) { ResourceTypesLoader(this@EncyclopediaRepositoryImpl)() } }

    override suspend fun searchAppearance(query: ItemQuery): Outcome<List<AppearanceItem>> =
        searchAppearanceItems(query)

    override suspend fun appearanceById(id: Int): Outcome<AppearanceItem> =
        withContext(dispatchers.io) { appearanceOutcome(id) }

    override suspend fun appearanceTypes(): Outcome<List<AppearanceType>> =
        withContext(dispatchers.io) {
            outcomeCatching(CATALOGUE) { appearanceTypesList() }
        }

    override suspend fun itemById(id: Int): Outcome<EquipmentItem> =
        withContext(dispatchers.io) { EquipmentItemLookup(id, this@EncyclopediaRepositoryImpl)() }

    override suspend fun setById(id: Int): Outcome<EquipmentSet> =
        withContext(dispatchers.io) {
            // An unknown id is NotFound. The first call of any set query builds every set.
            setByIdOutcome(id)
        }

    /** Equipment sets keyed by id, built once. */
    @Volatile internal var residentSets: Map<Int, EquipmentSet>? = null

    /** Every set, read in four queries rather than one per set. */
    internal suspend fun sets(): Map<Int, EquipmentSet> =
        residentSets ?: loadLock.withLock { residentSets ?: loadAllSets().also { residentSets = it } }

    /**
     * Four bulk queries are grouped by set id in memory, so the cost does not grow with the number
     * of sets.
     */
    private fun loadAllSets(): Map<Int, EquipmentSet> {
        val members = database.itemSetQueries.selectAllMembers().executeAsList()
            .groupBy { it.setId }
        val icons = database.itemSetQueries.selectAllMemberIcons().executeAsList()
            .groupBy { it.setId }
        val bonuses = database.itemSetQueries.selectAllBonuses().executeAsList()
            .groupBy { it.setId }

        // Bonuses are grouped by the number of pieces worn. The maximum follows the same rule as
        // item effects: min 10 and max 10 store maximum null, while min 5 and max 8 keep 8. Sets
        // without members, icons or bonuses get empty collections.
        return database.itemSetQueries.selectAllSets().executeAsList().associate { row ->
            val cumulative = bonuses[row.id].orEmpty()
                .groupBy { it.pieceCount.toInt() }
                .mapValues { (_, lines) ->
                    lines.map { bonus ->
                        ItemEffect(
                            characteristicId = bonus.characteristicId.toInt(),
                            effectId = bonus.effectId.toInt(),
                            element = EncyclopediaMapper.elementOf(bonus.elementId.toInt()),
                            minimum = bonus.minValue.toInt(),
                            maximum = bonus.maxValue.toInt()
                                .takeIf { it != 0 && it != bonus.minValue.toInt() },
                        )
                    }
                }
                .filterValues { it.isNotEmpty() }

            // The map key and EquipmentSet.id are the same value.
            row.id.toInt() to EquipmentSet(
                id = row.id.toInt(),
                name = row.nameFr,
                level = row.level.toInt(),
                itemIds = members[row.id].orEmpty().map { it.itemId.toInt() },
                memberIconIds = icons[row.id].orEmpty().map { it.iconId.toInt() },
                bonuses = cumulative,
            )
        }
    }

    override suspend fun facets(): Outcome<EncyclopediaFacets> = withContext(dispatchers.io) {
        outcomeCatching(CATALOGUE) { EncyclopediaFacetsLoader(this@EncyclopediaRepositoryImpl)() }
    }

    override suspend fun effectTemplates(): Outcome<Map<Int, EffectTemplate>> =
        withContext(dispatchers.io) {
            outcomeCatching(CATALOGUE) { effectTemplatesMap() }
        }

    override suspend fun setNames(): Outcome<Map<Int, String>> =
        withContext(dispatchers.io) { outcomeCatching(CATALOGUE) { sets().mapValues { it.value.name } } }

    override suspend fun characteristics(carriedOnly: Boolean): Outcome<List<Characteristic>> =
        withContext(dispatchers.io) {
            outcomeCatching(CATALOGUE) { characteristicsList(carriedOnly) }
        }

    /**
     * True when an item can only be worn by a game master: its name carries
     * the `(MJ)` marker, or its criteria test the account type (`PX`) or the
     * player's name (`PN~`).
     */
    private fun isGameMasterOnly(name: String, criteria: String): Boolean =
        GAME_MASTER_NAME.containsMatchIn(name) ||
            ACCOUNT_TYPE_CRITERION.containsMatchIn(criteria) ||
            PLAYER_NAME_CRITERION.containsMatchIn(criteria)

    // --- queries ------------------------------------------------------------

    /**
     * The resident item list, loaded once under [loadLock] no matter how many
     * queries arrive at the same time.
     */
    internal suspend fun items(): List<EquipmentItem> =
        residentItems ?: loadLock.withLock { residentItems ?: loadItems().also { residentItems = it } }

    /**
     * The searchable tokens per item, built on first use and kept for the
     * process lifetime.
     */
    internal suspend fun searchIndex(): Map<Int, List<SearchWord>> {
        residentSearchIndex?.let { return it }
        val all = items()
        // items() is awaited before taking loadLock because it takes that lock itself, and a
        // kotlinx Mutex is not reentrant: calling it inside withLock would suspend forever. The
        // second null check inside the lock stops two first callers from both building the index.
        return loadLock.withLock {
            residentSearchIndex ?: all.associate { it.id to SearchText.tokens(it.name) }
                .also { residentSearchIndex = it }
        }
    }

    /** The resident resource list, read once per process. */
    internal suspend fun resources(): List<ResourceItem> =
        residentResources ?: loadLock.withLock {
            // Second check under the lock: a caller that waited on loadLock reuses the list built
            // by the first caller instead of reading the table again.
            residentResources ?: database.resourceQueries.selectAll().executeAsList()
                .map { row ->
                    ResourceItem(
                        id = row.id.toInt(),
                        name = row.nameFr,
                        description = row.descriptionFr,
                        typeId = row.typeId.toInt(),
                        typeName = row.typeNameFr,
                        level = row.level.toInt(),
                        iconId = row.iconId.toInt(),
                    )
                }
                .also { residentResources = it }
        }

    /**
     * The searchable tokens per resource, built on first use and kept for the
     * process lifetime.
     */
    internal suspend fun resourceSearchIndex(): Map<Int, List<SearchWord>> {
        residentResourceIndex?.let { return it }
        val all = resources()
        return loadLock.withLock {
            residentResourceIndex ?: all.associate { it.id to SearchText.tokens(it.name) }
                .also { residentResourceIndex = it }
        }
    }

    /** The resident appearance-item list, read once per process. */
    internal suspend fun appearance(): List<AppearanceItem> =
        residentAppearance ?: loadLock.withLock {
            residentAppearance ?: database.appearanceQueries.selectAll().executeAsList()
                .map { row ->
                    AppearanceItem(
                        id = row.id.toInt(),
                        name = row.nameFr,
                        description = row.descriptionFr,
                        typeId = row.typeId.toInt(),
                        typeName = row.typeNameFr,
                        level = row.level.toInt(),
                        iconId = row.iconId.toInt(),
                    )
                }
                .also { residentAppearance = it }
        }

    /**
     * The searchable tokens per appearance item, built on first use and kept for
     * the process lifetime.
     */
    internal suspend fun appearanceSearchIndex(): Map<Int, List<SearchWord>> {
        residentAppearanceIndex?.let { return it }
        val all = appearance()
        return loadLock.withLock {
            residentAppearanceIndex ?: all.associate { it.id to SearchText.tokens(it.name) }
                .also { residentAppearanceIndex = it }
        }
    }

    /** The resident characteristic list, read once per process. */
    internal suspend fun allCharacteristics(): List<Characteristic> =
        residentCharacteristics ?: loadLock.withLock {
            residentCharacteristics ?: database.characteristicQueries.selectAll().executeAsList()
                .map { row ->
                    Characteristic(
                        id = row.id.toInt(),
                        keyword = row.keyword,
                        asset = row.asset,
                        categoryId = row.categoryId.toInt(),
                        displayOrder = row.displayOrder.toInt(),
                        name = row.nameFr,
                    )
                }
                .also { residentCharacteristics = it }
        }

    /**
     * The list index becomes the stored position, so effects keep their source order. dice_side is
     * stored as null when it is 0 or equals diceNum. A missing zone description writes 0 into
     * every zone column.
     */
    internal fun writeSpellEffects(spellId: Int, grade: Int, critical: Int, lines: List<SpellEffectDto>) {
        lines.forEachIndexed { position, line ->
            database.spellEffectQueries.insert(
                spellId = spellId.toLong(),
                grade = grade.toLong(),
                critical = critical.toLong(),
                position = position.toLong(),
                effectId = line.effectId.toLong(),
                elementId = line.effectElement.toLong(),
                minValue = line.diceNum.toLong(),
                maxValue = line.diceSide.takeIf { it != 0 && it != line.diceNum }?.toLong(),
                extra = line.value.toLong(),
                duration = line.duration.toLong(),
                visible = if (line.visibleInTooltip) 1L else 0L,
                zoneShape = (line.zoneDescr?.shape ?: 0).toLong(),
                zoneSize = (line.zoneDescr?.param1 ?: 0).toLong(),
                zoneMinSize = (line.zoneDescr?.param2 ?: 0).toLong(),
                decreaseStep = (line.zoneDescr?.damageDecreaseStepPercent ?: 0).toLong(),
                decreaseCount = (line.zoneDescr?.maxDamageDecreaseApplyCount ?: 0).toLong(),
            )
        }
    }

    private fun loadItems(): List<EquipmentItem> {
        val effectsByItem = database.itemEffectQueries.selectAll().executeAsList()
            .groupBy { it.itemId }
        val modifiersByItem = database.itemSpellModifierQueries.selectAll().executeAsList()
            .groupBy { it.itemId }
        // When the modifier table is empty, every item gets spellModifiersKnown = false, so "no
        // data loaded" stays distinct from "this item grants no spell modifier".
        val modifiersKnown = modifiersByItem.isNotEmpty()
        // Cached separately from residentCharacteristics, so the first item load reads the
        // characteristic table on its own.
        val keywords = criteriaKeywords
            ?: database.characteristicQueries.selectAll().executeAsList()
                .associate { it.keyword to it.id.toInt() }
                .also { criteriaKeywords = it }
        // Zones are parsed once per item type rather than once per item. Items of the same type
        // share the same AttackZone.
        val zonesByType = database.itemTypeQueries.selectAll().executeAsList()
            .associate { it.id.toInt() to ZoneParser.parse(it.rawZone) }

        return database.itemQueries.selectAll().executeAsList().map { row ->
            val mine = effectsByItem[row.id].orEmpty()
                // Keep only the displayed effect categories.
                .filter { it.category.toInt() in DISPLAYED_CATEGORIES }

            // The weapon attack category feeds the weapon profile; every other
            // displayed line is a bonus.
            val damage = mine.filter { it.category.toInt() == WEAPON_ATTACK_CATEGORY }
                .map(::toEffect)
            // The characteristicId >= 0 guard keeps fixed-zero lines whose characteristic id is
            // negative.
            val bonuses = mine.filterNot { it.category.toInt() == WEAPON_ATTACK_CATEGORY }
                .map(::toEffect)
                // A fixed zero on a characteristic adds nothing.
                .filterNot { it.isFixed && it.minimum == 0 && it.characteristicId >= 0 }

            // valueOf throws on a slot name the enum lacks. That aborts the whole load, and
            // residentItems stays null, so the next query retries the read.
            val slot = EquipmentSlot.valueOf(row.slot)
            val typeName = row.typeNameFr

            EquipmentItem(
                id = row.id.toInt(),
                name = row.nameFr,
                description = row.descriptionFr,
                slot = slot,
                typeName = typeName,
                level = row.level.toInt(),
                weight = row.weight.toInt(),
                iconId = row.iconId.toInt(),
                setId = row.setId?.toInt(),
                effects = bonuses,
                condition = CriteriaParser.parse(row.criteria, keywords),
                weapon = row.apCost?.let {
                    // A profile exists only when apCost is set. Missing range, critical and cast
                    // fields become 0. Line of sight is required for any non-zero flag, while
                    // line, diagonal and two-handed need exactly 1.
                    WeaponProfile(
                        actionPointCost = it.toInt(),
                        minimumRange = row.minRange?.toInt() ?: 0,
                        maximumRange = row.maxRange?.toInt() ?: 0,
                        criticalHitProbability = row.criticalHitProbability?.toInt() ?: 0,
                        criticalHitBonus = row.criticalHitBonus?.toInt() ?: 0,
                        isTwoHanded = row.twoHanded == 1L,
                        damageLines = damage,
                        maximumCastsPerTurn = row.maxCastPerTurn?.toInt() ?: 0,
                        needsLineOfSight = row.castTestLos != 0L,
                        castInLine = row.castInLine == 1L,
                        castInDiagonal = row.castInDiagonal == 1L,
                        zone = zonesByType[row.typeId.toInt()] ?: AttackZone.singleCell,
                    )
                },
                isGameMasterOnly = isGameMasterOnly(row.nameFr, row.criteria),
                typeId = row.typeId.toInt(),
                spellModifiers = modifiersByItem[row.id].orEmpty().map {
                    // Positional order: spell id, effect id, amount.
                    SpellModifier(it.spellId.toInt(), it.effectId.toInt(), it.amount.toInt())
                },
                spellModifiersKnown = modifiersKnown,
            )
        }
    }

    /**
     * Example: min 12 and max 0 give a fixed 12. Min 5 and max 5 also give a fixed 5. Min 3 and
     * max 7 give the range 3 to 7.
     */
    private fun toEffect(row: fr.selsalin.dostuff.data.database.ItemEffect): ItemEffect {
        val dice = row.maxValue.toInt()
        val value = row.minValue.toInt()
        // A single value is transcribed into both fields; only a genuinely
        // distinct maximum makes the effect a range.
        return ItemEffect(
            characteristicId = row.characteristicId.toInt(),
            effectId = row.effectId.toInt(),
            element = EncyclopediaMapper.elementOf(row.elementId.toInt()),
            minimum = value,
            maximum = dice.takeIf { it != 0 && it != value },
        )
    }

    /**
     * Checks run cheapest first: visibility, slot and type, level, set membership, then
     * characteristic thresholds.
     */
    internal fun matches(item: EquipmentItem, query: ItemQuery): Boolean {
        when (query.gameMasterItems) {
            // HIDDEN drops game-master items, ONLY keeps nothing else, and INCLUDED applies no
            // filter.
            GameMasterVisibility.HIDDEN -> if (item.isGameMasterOnly) return false
            GameMasterVisibility.ONLY -> if (!item.isGameMasterOnly) return false
            GameMasterVisibility.INCLUDED -> Unit
        }

        // A selection of *types within each category*, not a category
        // whitelist. An empty type selection means the whole category.
        if (query.slots.isNotEmpty()) {
            // An item whose slot is missing from a non-empty selection is excluded, even when
            // other slots are selected.
            val selectedTypes = query.slots[item.slot] ?: return false
            if (selectedTypes.isNotEmpty() && item.typeName !in selectedTypes) return false
        }
        // The inclusive level window; null leaves it open.
        query.levelRange?.let { window -> if (item.level !in window) return false }
        // Sets only: items outside any set are excluded.
        if (query.setsOnly && item.setId == null) return false

        // Every threshold must be met: the item's best value for the
        // characteristic must be positive and reach the minimum.
        return query.thresholds.all { threshold ->
            val provided = item.bestValueOf(threshold.characteristicId)
            // The positive check applies even when the minimum is 0 or below. A threshold with
            // minimum 0 still drops items whose best value is 0 or negative, so it means "has the
            // characteristic".
            provided > 0 && provided >= threshold.minimum
        }
    }

    /**
     * Resources are filtered only by level window and type. Slot, set and threshold criteria do
     * not apply here.
     */
    internal fun matches(item: ResourceItem, query: ItemQuery): Boolean {
        query.levelRange?.let { window -> if (item.level !in window) return false }
        // A null selection leaves the resource type unconstrained.
        val selectedTypes = query.resourceTypes ?: return true
        return item.typeId in selectedTypes
    }

    internal fun matches(item: AppearanceItem, query: ItemQuery): Boolean {
        query.levelRange?.let { window -> if (item.level !in window) return false }
        // A null selection leaves the appearance type unconstrained.
        val selectedTypes = query.appearanceTypes ?: return true
        return item.typeId in selectedTypes
    }

    private companion object {
        const val REMOVAL_OPERATOR = "-"

        const val NO_VARIANT = 0L

        /** The game-master marker in item names. */
        val GAME_MASTER_NAME = Regex("""\(MJ\)""", RegexOption.IGNORE_CASE)

        /**
         * The account-type criterion, anchored to the comparison operator that
         * follows it.
         */
        val ACCOUNT_TYPE_CRITERION = Regex("""\bPX[<>=!]""")

        /** A criterion on the player's name. */
        val PLAYER_NAME_CRITERION = Regex("""\bPN~""")

        /** The effect category holding a weapon's attack lines. */
        const val WEAPON_ATTACK_CATEGORY = 2

        /** The effect categories kept on an item. */
        val DISPLAYED_CATEGORIES = setOf(0, 1, 2)

        /** Source label for failures while synchronizing with DofusDB. */
        const val UPSTREAM = "api.dofusdb.fr"

        /** Source label for failures while reading the local catalogue. */
        const val CATALOGUE = "encyclopedia.db"
    }
}
