/*
 * Builds one flat, comparable description of an attack, from either a weapon item or one level of
 * a spell. The companion factories convert raw effect lines into DamageLine values, drop effects
 * that SpellEffects does not classify, and keep only the base reading of rolls that come in
 * several faces. Spells also get extra SourceReading entries, either one per later cast in a turn
 * or a boosted variant. Instance methods then adjust or query the result: withSpellModifiers
 * returns a modified copy, castsOnTarget caps how often it can be used, and linesForCritical picks
 * the critical lines.
 */
package fr.selsalin.dostuff.domain.model.damage

import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.ItemEffect
import fr.selsalin.dostuff.domain.model.WeaponProfile
import fr.selsalin.dostuff.domain.model.spell.Spell
import fr.selsalin.dostuff.domain.model.spell.SpellEffectLine
import fr.selsalin.dostuff.domain.model.spell.SpellLevel
import fr.selsalin.dostuff.domain.model.spell.SpellModifier

/**
 * The fields maximumCastsPerTurn, maximumCastsPerTarget and actionPointCost are treated as
 * unlimited or free when they are zero, both by castsOnTarget and by withSpellModifiers.
 */
data class DamageSource(
    val identifier: Int,

    val name: String,

    val kind: SourceKind,

    val family: SourceFamily = SourceFamily.NORMAL,

    val actionPointCost: Int,

    val minimumRange: Int,

    val maximumRange: Int,

    val maximumCastsPerTurn: Int = 0,

    val criticalRate: Int,

    val criticalBonus: Int = 0,

    val zone: AttackZone = AttackZone.singleCell,

    val lines: List<DamageLine>,

    val criticalLines: List<DamageLine>? = null,

    val laterReadings: List<SourceReading> = emptyList(),

    val needsLineOfSight: Boolean = true,

    val castInLine: Boolean = false,

    val castInDiagonal: Boolean = false,

    val maximumCastsPerTarget: Int = 0,

    val progressesPerCast: Boolean = false,

    val optimizationBlocker: String? = null,

    val baseDamageBonus: Int = 0,

    val flatDamageBonus: Int = 0,

    val criticalRateBonus: Int = 0,

    val minimumPlayerLevel: Int = 1,

    val requiredBreedId: Int? = null,

    val grade: Int? = null,
) {

    /**
     * A maximum range of 0 or 1 means the source can only hit adjacent or own cells.
     */
    val isAlwaysMelee: Boolean get() = maximumRange <= 1

    /**
     * Returns the smallest of the limits that apply: casts affordable with the given action
     * points, the per-turn cap and the per-target cap. A limit of zero is skipped, and the result
     * is null when none apply. For example, 11 AP at cost 4 gives 2, a per-turn cap of 3 is
     * ignored, and the result is 2. Negative AP are counted as 0.
     */
    fun castsOnTarget(actionPoints: Int): Int? =
        listOf(
            if (actionPointCost > 0) actionPoints.coerceAtLeast(0) / actionPointCost else null,
            if (maximumCastsPerTurn > 0) maximumCastsPerTurn else null,
            if (maximumCastsPerTarget > 0) maximumCastsPerTarget else null,
        ).filterNotNull().minOrNull()

    /**
     * Explicit critical lines always win. Otherwise every ordinary line is passed through raisedBy
     * with criticalBonus. The parameters allow the same rule to be applied to a SourceReading's
     * lines.
     */
    fun linesForCritical(
        ordinary: List<DamageLine> = lines,
        stated: List<DamageLine>? = criticalLines,
    ): List<DamageLine> = stated ?: ordinary.map { it.raisedBy(criticalBonus) }

    fun withSpellModifiers(modifiers: List<SpellModifier>): DamageSource {
        // Weapons are returned unchanged, and modifiers for other spells are ignored.
        if (kind != SourceKind.SPELL) return this
        val applicable = modifiers.filter { it.spellId == identifier }

        // Sum of the modifier amounts for one effect id.
        fun total(type: Int) = applicable.filter { it.effectId == type }.sumOf { it.amount }

        // Each field adds the summed amounts for one effect id. AP cost subtracts its total and is
        // floored at 0, so cost 4 with two amounts of 1 becomes 2. Cast caps of 0 stay 0, keeping
        // "unlimited" unlimited.
        return copy(
            actionPointCost = (actionPointCost - total(285))
                .coerceAtLeast(0),
            maximumCastsPerTurn = if (maximumCastsPerTurn > 0)
                maximumCastsPerTurn + total(290)
            else 0,
            maximumCastsPerTarget = if (maximumCastsPerTarget > 0)
                maximumCastsPerTarget + total(291)
            else 0,
            baseDamageBonus = baseDamageBonus + total(293),
            flatDamageBonus = flatDamageBonus + total(283),
            criticalRateBonus = criticalRateBonus + total(287),
        )
    }

    /**
     * Factories and helpers that turn weapon and spell data into DamageSource values.
     */
    companion object {

        /**
         * Effect ids checked, together with a minimumValue equal to the spell's own id, to detect
         * a bonus the spell grants to itself.
         */
        private val BASE_DAMAGE_BONUS = setOf(283, 293, 3293)

        // Splits lines whose groups carry several rolls into a base reading and a boosted reading.
        private fun variantsOf(
            lines: List<DamageLine>,
        ): Pair<List<DamageLine>, List<DamageLine>?> {
            // Lines are grouped by effect id and element. groupBy keeps first-appearance order,
            // but lines of one key end up next to each other.
            val groups = lines.groupBy { it.effectId to it.element }
            val shared = groups.values.none { group ->
                group.distinctBy { it.minimumRoll to it.maximumRoll }.size > 1
            }
            // When every group has a single distinct roll range, there is no variant, and the
            // input list is returned as is.
            if (shared) return lines to null

            val base = mutableListOf<DamageLine>()
            val variant = mutableListOf<DamageLine>()
            groups.values.forEach { group ->
                val faces = group.distinctBy { it.minimumRoll to it.maximumRoll }
                // Groups with one face go into both readings in full. Multi-face groups keep only
                // the first distinct face as base and the last as variant. For example, rolls
                // 10–12 and 15–17 give a base of 10–12 and a variant of 15–17.
                if (faces.size == 1) {
                    base += group
                    variant += group
                } else {
                    base += faces.first()
                    variant += faces.last()
                }
            }
            return base to variant
        }

        private fun zoneOf(line: SpellEffectLine?): AttackZone {
            // A missing line means the spell hits a single cell.
            if (line == null) return AttackZone.singleCell
            return AttackZone(
                radius = line.zoneSize,
                minimumRadius = line.zoneMinimumSize,
                degressionStepPercent = line.degressionStepPercent,
                maximumApplications = line.degressionCount,
            )
        }

        private fun lineOf(line: SpellEffectLine): DamageLine? {
            // Effects that SpellEffects cannot classify yield null and are dropped by the
            // mapNotNull callers.
            val nature = SpellEffects.natureOf(line.effectId) ?: return null
            return DamageLine(
                nature = nature,
                element = line.element?.let { ElementSelector.Fixed(it) }
                    ?: SpellEffects.selectorOf(line.effectId),
                scaling = SpellEffects.scalingOf(line.effectId),
                minimumRoll = line.minimumValue,
                maximumRoll = line.bestValue,
                effectId = line.effectId,
                zone = zoneOf(line),
            )
        }

        /**
         * The element passed in takes priority over the one derived from the effect id. A missing
         * maximum makes a fixed roll, so a minimum of 7 becomes 7–7.
         */
        private fun lineOf(line: ItemEffect, element: Element?): DamageLine? {
            val nature = SpellEffects.natureOf(line.effectId) ?: return null
            return DamageLine(
                nature = nature,
                element = element?.let { ElementSelector.Fixed(it) }
                    ?: SpellEffects.selectorOf(line.effectId),
                scaling = SpellEffects.scalingOf(line.effectId),
                minimumRoll = line.minimum,
                maximumRoll = line.maximum ?: line.minimum,
                effectId = line.effectId,
            )
        }

        fun ofWeapon(item: EquipmentItem, elementOf: (ItemEffect) -> Element?): DamageSource? {
            // Items without a weapon profile produce no source.
            val weapon: WeaponProfile = item.weapon ?: return null
            val lines = weapon.damageLines.mapNotNull { line ->
                lineOf(line, elementOf(line))
            }

            return DamageSource(
                identifier = item.id,
                name = item.name,
                kind = SourceKind.WEAPON,
                actionPointCost = weapon.actionPointCost,
                minimumRange = weapon.minimumRange,
                maximumRange = weapon.maximumRange,
                maximumCastsPerTurn = weapon.maximumCastsPerTurn,
                criticalRate = weapon.criticalHitProbability,
                criticalBonus = weapon.criticalHitBonus,
                zone = weapon.zone,
                lines = lines,
                needsLineOfSight = weapon.needsLineOfSight,
                castInLine = weapon.castInLine,
                castInDiagonal = weapon.castInDiagonal,
            )
        }

        fun ofSpellLevel(
            spell: Spell,
            level: SpellLevel,
        ): DamageSource {
            val minimum = level.minimumPlayerLevel

            val class_ = spell.breedId
            // Common spells and spells granted by an item require no particular breed.
            val class_required = if (spell.isCommon || spell.isGrantedByAnItem) null else class_

            // Item-granted spells carry a French message in optimizationBlocker instead of a null.
            val item_required = if (spell.isGrantedByAnItem)
                "Le fournisseur de ce sort d'objet n'est pas encore modélisé." else null

            val family = when {
                level.needsFreeTrapCell -> SourceFamily.TRAP
                else -> SourceFamily.NORMAL
            }

            // A level line counts as a self-bonus when its effect id is in BASE_DAMAGE_BONUS, its
            // minimumValue equals this spell's id and its extra is positive.
            val damagingBonus = fun(line: SpellEffectLine) =
                line.effectId in BASE_DAMAGE_BONUS && line.minimumValue == level.spellId && line.extra > 0

            val rampUp = level.lines.any { damagingBonus(it) }

            // The zone is taken from the level's first line, whichever effect that line is.
            val zone = zoneOf(level.lines.firstOrNull())

            val lines = level.lines
                .mapNotNull { lineOf(it) }
                .let { variantsOf(it).first }

            // An empty critical list becomes null, so linesForCritical falls back to raising the
            // ordinary lines.
            val criticalLines = level.criticalLines
                .mapNotNull { lineOf(it) }
                .let { variantsOf(it).first }
                .takeIf { it.isNotEmpty() }

            return DamageSource(
                identifier = spell.id,
                name = spell.name,
                kind = SourceKind.SPELL,
                family = family,
                actionPointCost = level.actionPointCost,
                minimumRange = level.minimumRange,
                maximumRange = level.maximumRange,
                maximumCastsPerTurn = level.maximumCastsPerTurn,
                maximumCastsPerTarget = level.maximumCastsPerTarget,
                progressesPerCast = rampUp,
                criticalRate = level.criticalRate,
                minimumPlayerLevel = minimum,
                requiredBreedId = class_required,
                optimizationBlocker = item_required,
                zone = zone,
                lines = lines,
                criticalLines = criticalLines,
                laterReadings = readingsOf(level),
                needsLineOfSight = level.needsLineOfSight,
                castInLine = level.castInLine,
                castInDiagonal = level.castInDiagonal,
                grade = level.grade,
            )
        }

        // Extra readings: damage growing with each cast in a turn, or the boosted variant of the lines.
        private fun readingsOf(level: SpellLevel): List<SourceReading> {
            // Takes the first self-referencing bonus line, and uses its extra only if that extra
            // is positive.
            val growing = level.lines
                .firstOrNull { it.effectId in BASE_DAMAGE_BONUS && it.minimumValue == level.spellId }
                ?.extra?.takeIf { it > 0 }

            if (growing != null) {
                // With at most one cast per turn there is no later cast to describe.
                if (level.maximumCastsPerTurn <= 1) return emptyList()

                fun at(cast: Int): SourceReading {
                    // Each cast after the first adds the extra once more. With an extra of 10 and
                    // 3 casts per turn, cast 2 is raised by 10 and cast 3 by 20.
                    val raise = growing * (cast - 1)

                    return SourceReading(
                        label = "${cast}ᵉ lancer",
                        lines = level.lines
                            .mapNotNull { lineOf(it) }
                            .let { variantsOf(it).first }
                            .map { it.raisedBy(raise) },
                        criticalLines = level.criticalLines
                            .mapNotNull { lineOf(it) }
                            .let { variantsOf(it).first }
                            .map { it.raisedBy(raise) }.takeIf { it.isNotEmpty() },
                    )
                }

                return (2..level.maximumCastsPerTurn).map { at(it) }
            }

            // Without a self-bonus, the only extra reading is the variant face from variantsOf. It
            // exists only when some group has several roll ranges.
            val amplified = level.lines
                .mapNotNull { lineOf(it) }
                .let { variantsOf(it).second }
                ?: return emptyList()

            // The critical variant stays null when the critical lines have a single face per
            // group.
            return listOf(
                SourceReading(
                    label = "Une fois renforcé",
                    lines = amplified,
                    criticalLines = level.criticalLines
                        .mapNotNull { lineOf(it) }
                        .let { variantsOf(it).second },
                ),
            )
        }
    }
}
