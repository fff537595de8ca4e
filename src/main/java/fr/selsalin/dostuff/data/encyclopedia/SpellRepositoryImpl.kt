/*
 * Serves spell data from the local SQLDelight cache as domain objects. Each public call switches
 * to the IO dispatcher and wraps its work in outcomeCatching under the STORE name. Most queries
 * read whole tables and then filter or group the rows in memory. Effect rows are indexed once per
 * call by spell, grade and critical flag, and toLevel reads that index to attach normal and
 * critical effect lines to each level. The private converters turn Long columns into Int and the
 * 0/1 flag columns into Boolean domain fields.
 */
package fr.selsalin.dostuff.data.encyclopedia

import androidx.compose.runtime.internal.StabilityInferred
import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.database.Spell as SqSpell
import fr.selsalin.dostuff.data.database.SpellLevel as SqSpellLevel
import fr.selsalin.dostuff.data.encyclopedia.mapper.EncyclopediaMapper
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.spell.ItemSpellFamily
import fr.selsalin.dostuff.domain.model.spell.Spell
import fr.selsalin.dostuff.domain.model.spell.SpellEffectLine
import fr.selsalin.dostuff.domain.model.spell.SpellLevel
import fr.selsalin.dostuff.domain.repository.SpellRepository
import kotlinx.coroutines.withContext

/**
 * Implémentation SQLDelight de [SpellRepository] sur le cache [DofusDatabase].
 *
 * La famille d'un sort est calculée depuis son type via [EncyclopediaMapper.itemSpellFamilyOf].
 * Les effets sont regroupés une fois en mémoire par (spellId, grade, critical) pour éviter
 * un N+1 sur les listes de sorts.
 */
internal class SpellRepositoryImpl(
    private val database: DofusDatabase,
    private val dispatchers: DispatcherProvider,
) : SpellRepository {

    /**
     * Reads every spell row and keeps those whose breed is in the id set. With breedId 5 and
     * includeCommon true, the set is {5, 19}, so common spells come back mixed with the breed's
     * own spells in table order.
     */
    override suspend fun spellsOf(breedId: Int, includeCommon: Boolean): Outcome<List<Spell>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                // 19 : breed des sorts communs
                val ids = if (includeCommon) setOf(breedId, 19) else setOf(breedId)
                database.spellQueries.selectAll().executeAsList()
                    .filter { it.breedId.toInt() in ids }
                    .map { it.toSpell() }
            }
        }

    override suspend fun levelsOf(spellId: Int): Outcome<List<SpellLevel>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                // The index is built before filtering, so every effect row in the table is read
                // even when only one spell's levels are needed.
                val effectsIndex = effectsBySpell()
                database.spellLevelQueries.selectAll().executeAsList()
                    .filter { it.spellId.toInt() == spellId }
                    .map { it.toLevel(effectsIndex) }
            }
        }

    /**
     * A spell is returned only if at least one of its levels is unlocked at characterLevel. Spells
     * with no level rows, or with none unlocked, are dropped.
     */
    override suspend fun castableBy(
        breedId: Int,
        characterLevel: Int,
        includeCommon: Boolean,
    ): Outcome<List<Pair<Spell, SpellLevel>>> = withContext(dispatchers.io) {
        outcomeCatching(STORE) {
            val ids = if (includeCommon) setOf(breedId, 19) else setOf(breedId)
            val spells = database.spellQueries.selectAll().executeAsList().filter { it.breedId.toInt() in ids }
            val effectsIndex = effectsBySpell()
            val levelsBySpell = database.spellLevelQueries.selectAll().executeAsList().groupBy { it.spellId.toInt() }
            // Picks the highest unlocked grade. For grades 1, 2 and 3 with minimum levels 1, 67
            // and 133 and a characterLevel of 100, grade 3 is filtered out and grade 2 wins.
            spells.mapNotNull { spell ->
                val best = levelsBySpell[spell.id.toInt()]
                    ?.filter { it.minPlayerLevel <= characterLevel }
                    ?.maxByOrNull { it.grade }
                    ?: return@mapNotNull null
                spell.toSpell() to best.toLevel(effectsIndex)
            }
        }
    }

    /**
     * Only this method filters by breed in the query itself. Family is matched after mapping, and
     * a null family keeps every item spell.
     */
    override suspend fun itemSpells(family: ItemSpellFamily?): Outcome<List<Spell>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                // 100 : breed des sorts d'objets
                database.spellQueries.selectForBreed(100L).executeAsList()
                    .map { it.toSpell() }
                    .filter { family == null || it.family == family }
            }
        }

    // --- internes --------------------------------------------------------

    /** Effets indexés par (spellId, grade, critical) — accès O(1). */
    private fun effectsBySpell(): Map<Triple<Int, Int, Int>, List<SpellEffectLine>> =
        database.spellEffectQueries.selectAll().executeAsList()
            .groupBy { Triple(it.spellId.toInt(), it.grade.toInt(), it.critical.toInt()) }
            .mapValues { (_, rows) ->
                rows.map {
                    // Only a visible value of exactly 1 counts as visible. A null maxValue stays
                    // null instead of defaulting to minValue.
                    SpellEffectLine(
                        effectId = it.effectId.toInt(), element = EncyclopediaMapper.elementOf(it.elementId.toInt()),
                        minimumValue = it.minValue.toInt(), maximumValue = it.maxValue?.toInt(), extra = it.extra.toInt(),
                        duration = it.duration.toInt(), isVisible = it.visible == 1L,
                        zoneShape = it.zoneShape.toInt(), zoneSize = it.zoneSize.toInt(), zoneMinimumSize = it.zoneMinSize.toInt(),
                        degressionStepPercent = it.decreaseStep.toInt(), degressionCount = it.decreaseCount.toInt(),
                    )
                }
            }

    /**
     * The family is derived from typeId, so any spell type can map to a family, not only item
     * spells.
     */
    private fun SqSpell.toSpell(): Spell = Spell(
        id = id.toInt(), breedId = breedId.toInt(), variantId = variantId.toInt(),
        variantRank = variantRank.toInt(), order = displayOrder.toInt(),
        iconId = iconId.toInt(), name = nameFr, description = descriptionFr,
        family = EncyclopediaMapper.itemSpellFamilyOf(typeId.toInt()),
    )

    /**
     * Critical flag 0 selects the normal lines and 1 the critical ones. A grade with no effect
     * rows gets empty lists rather than failing.
     */
    private fun SqSpellLevel.toLevel(effectsIndex: Map<Triple<Int, Int, Int>, List<SpellEffectLine>>): SpellLevel {
        val spellId = spellId.toInt()
        val grade = grade.toInt()
        return SpellLevel(
            spellId = spellId, grade = grade, minimumPlayerLevel = minPlayerLevel.toInt(),
            actionPointCost = apCost.toInt(), minimumRange = minRange.toInt(), maximumRange = maxRange.toInt(),
            rangeCanBeBoosted = rangeCanBeBoosted == 1L, criticalRate = criticalRate.toInt(),
            maximumCastsPerTurn = maxCastPerTurn.toInt(), maximumCastsPerTarget = maxCastPerTarget.toInt(),
            castInLine = castInLine == 1L, castInDiagonal = castInDiagonal == 1L,
            needsLineOfSight = castTestLos == 1L, needsFreeTrapCell = needFreeTrapCell == 1L,
            lines = effectsIndex[Triple(spellId, grade, 0)].orEmpty(),
            criticalLines = effectsIndex[Triple(spellId, grade, 1)].orEmpty(),
        )
    }

    private companion object {
        /**
         * This label is passed to every outcomeCatching call in this class.
         */
        const val STORE = "encyclopedia.db"
    }
}
