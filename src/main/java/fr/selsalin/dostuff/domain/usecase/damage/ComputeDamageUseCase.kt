package fr.selsalin.dostuff.domain.usecase.damage

import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.damage.AttackZone
import fr.selsalin.dostuff.domain.model.damage.DamageLine
import fr.selsalin.dostuff.domain.model.damage.DamageOutcome
import fr.selsalin.dostuff.domain.model.damage.DamageReport
import fr.selsalin.dostuff.domain.model.damage.DamageScaling
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.ElementSelector
import fr.selsalin.dostuff.domain.model.damage.ElementalStatistics
import fr.selsalin.dostuff.domain.model.damage.LineNature
import fr.selsalin.dostuff.domain.model.damage.LineReport
import fr.selsalin.dostuff.domain.model.damage.ReadingReport
import fr.selsalin.dostuff.domain.model.damage.RollPolicy
import fr.selsalin.dostuff.domain.model.damage.SourceFamily
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.damage.StrikeContext
import fr.selsalin.dostuff.domain.model.damage.TargetProfile

/**
 * The damage engine: turns a [DamageSource] plus a resolved [BuildStats] (and
 * an optional [StrikeContext] and [TargetProfile]) into a [DamageReport].
 *
 * The order of operations per roll:
 * ```
 *  1. the roll, plus the source's base damage bonus
 *  2. × power (elemental characteristic + power bonuses), + flat damage
 *  3. × weapon mastery (weapons), × bomb combo (bombs)
 *  4. × zone of effect degression
 *  5. − flat resistances, × (100 − % resistance, capped)
 *  6. × weapon/spell, melee/ranged and final damage percentages
 *  7. × the target's incoming multipliers
 * ```
 * A critical uses the source's critical lines, resolved through the same chain.
 */
class ComputeDamageUseCase {

    operator fun invoke(
        source: DamageSource,
        sheet: BuildStats,
        context: StrikeContext = StrikeContext(),
        target: TargetProfile = TargetProfile.None,
    ): DamageReport {
        val criticalRate = criticalRateOf(source, sheet, context)

        val normal = resolve(source, source.lines, critical = false, sheet, context, target)

        // The critical branch runs only for a positive rate. With rate 0, the critical outcome and
        // the critical readings stay null, and weigh returns the normal value.
        val isCriticalHit = criticalRate > 0
        val critical = if (isCriticalHit) {
            val stated = source.linesForCritical(source.lines, source.criticalLines)
            resolve(source, stated, critical = true, sheet, context, target)
        } else {
            null
        }

        // Later readings are reported on their own.
        val followUps = source.laterReadings.map { reading ->
            val normalReading = resolve(source, reading.lines, false, sheet, context, target)
            // Later readings use the same critical gate as the main hit, but their line breakdowns
            // are not kept.
            val critResult = if (isCriticalHit) {
                val stated = source.linesForCritical(reading.lines, reading.criticalLines)
                resolve(source, stated, true, sheet, context, target).first
            } else null
            ReadingReport(reading.label, normalReading.first, critResult)
        }

        val outcome = normal.first
        val averageOutcome = outcome.averageHundredths
        val expectedDamage = weigh(criticalRate, averageOutcome, critical?.first?.averageHundredths)

        // Heal expectation uses the same weighting, over the midpoints of the healed ranges.
        val healAverage = middleOf(outcome.healed)
        val expectedHealed = weigh(criticalRate, healAverage, critical?.first?.healed?.let(::middleOf))

        return DamageReport(
            sourceIdentifier = source.identifier,
            sourceName = source.name,
            criticalRate = criticalRate,
            normal = outcome,
            critical = critical?.first,
            laterReadings = followUps,
            expectedHundredths = expectedDamage,
            expectedHealHundredths = expectedHealed,
            lines = normal.second,
        )
    }

    /** The source's chance to land a critical, in percent, clamped to 0..100.
     * Zero when the source cannot crit at all. */
    private fun criticalRateOf(
        source: DamageSource,
        sheet: BuildStats,
        context: StrikeContext,
    ): Int {
        // A source with no base critical rate cannot crit, whatever bonuses the sheet or context
        // add. Otherwise negative bonuses can lower the total, and the clamp keeps it in 0..100.
        if (source.criticalRate == 0) return 0
        val bonus = source.criticalRateBonus + read(sheet, context, CRITICAL)
        return (source.criticalRate + bonus).coerceIn(0, 100)
    }

    // ------------------------------------------------------------------
    // Resolving one set of lines — normal hit and critical both come here
    // ------------------------------------------------------------------

    private fun resolve(
        source: DamageSource,
        lines: List<DamageLine>,
        critical: Boolean,
        sheet: BuildStats,
        context: StrikeContext,
        target: TargetProfile,
    ): Pair<DamageOutcome, List<LineReport>> {
        val reports = lines.map { line -> report(source, line, critical, sheet, context, target) }

        // Unsupported lines still appear in the breakdown with zero values. Here they are kept out
        // of every total, and their effect ids are listed under unsupported.
        val live = reports.filter { !it.isUnsupported && it.nature.isDamage }

        val byElement = live
            .filter { it.element != null }
            .groupBy { it.element!! }
            .mapValues { (_, breakdown) ->
                IntRange(
                    breakdown.sumOf { it.minimum },
                    breakdown.sumOf { it.maximum },
                )
            }

        val minimum = live.sumOf { it.minimum }
        val maximum = live.sumOf { it.maximum }

        val stolen = reports.filter { !it.isUnsupported && it.nature == LineNature.LIFE_STEAL }
        val heals = reports.filter { !it.isUnsupported && it.nature == LineNature.HEAL }

        val outcome = DamageOutcome(
            minimum = minimum,
            maximum = maximum,
            averageHundredths = (minimum + maximum) * HALF_IN_HUNDREDTHS,
            byElement = byElement,
            // Life steal returns half of each line's damage.
            lifeStolen = IntRange(
                stolen.sumOf { it.minimum / 2 },
                stolen.sumOf { it.maximum / 2 },
            ),
            healed = IntRange(
                heals.sumOf { it.minimum },
                heals.sumOf { it.maximum },
            ),
            unsupported = reports.filter { it.isUnsupported }.map { it.effectId },
            pushed = reports
                .filter { it.nature == LineNature.PUSH }
                .sumOf { it.maximum },
        )
        return outcome to reports
    }

    private fun report(
        source: DamageSource,
        line: DamageLine,
        critical: Boolean,
        sheet: BuildStats,
        context: StrikeContext,
        target: TargetProfile,
    ): LineReport {
        val element = resolveElement(line.element, sheet, context)

        // Push is not an elemental roll: it is a count of repulsion squares.
        if (line.nature == LineNature.PUSH) {
            // Only the maximum roll counts as the number of squares. Negative counts become 0, and
            // pushDamage then returns 0.
            val squares = line.maximumRoll.coerceAtLeast(0)
            return LineReport(
                effectId = line.effectId,
                nature = LineNature.PUSH,
                element = null,
                rollMinimum = squares,
                rollMaximum = squares,
                minimum = pushDamage(squares, sheet, context, target),
                maximum = pushDamage(squares, sheet, context, target),
            )
        }

        // A line needing an element has none when the selector is None. It is then reported as
        // unsupported, not computed as neutral.
        val unsupported = !line.nature.isComputable() || (element == null && line.nature.needsElement)

        val minimumRoll = rollOf(line, context.rollPolicy, atMinimum = true)
        val maximumRoll = rollOf(line, context.rollPolicy, atMinimum = false)

        val low = if (unsupported) 0 else computeConceded(minimumRoll, line, element, source, critical, sheet, context, target)
        val high = if (unsupported) 0 else computeConceded(maximumRoll, line, element, source, critical, sheet, context, target)

        return LineReport(
            effectId = line.effectId,
            nature = line.nature,
            element = element,
            rollMinimum = minimumRoll,
            rollMaximum = maximumRoll,
            // The low roll does not always give the low result, so order the pair.
            minimum = minOf(low, high),
            maximum = maxOf(low, high),
            isUnsupported = unsupported,
        )
    }

    private fun computeConceded(
        roll: Int,
        line: DamageLine,
        element: Element?,
        source: DamageSource,
        critical: Boolean,
        sheet: BuildStats,
        context: StrikeContext,
        target: TargetProfile,
    ): Int {
        val stats = element?.let { ElementalStatistics.of(it) }
        val isWeapon = source.kind == SourceKind.WEAPON
        val isHeal = line.nature == LineNature.HEAL
        val specialisable = line.scaling == DamageScaling.SCALED

        var value = roll

        // The source's own base damage bonus, added to positive rolls only.
        if (value > 0) value += source.baseDamageBonus

        if (specialisable && stats != null) {
            val power = powerOf(source, sheet, context, stats, isWeapon, isHeal)
            value = amplify(value, power)

            if (!isHeal) {
                value += flatOf(source, sheet, context, stats, critical)
                // A flat total that drives the value negative ends the line at 0. Zone,
                // resistances and the percentage chain are then skipped.
                if (value < 0) return 0
            }

            // Weapon mastery.
            if (isWeapon) value = amplify(value, read(sheet, context, WEAPON_MASTERY))

            // Bomb combo bonus.
            if (source.family == SourceFamily.BOMB) {
                value = scale(value, PERCENT + read(sheet, context, BOMB_COMBO))
            }
        }

        // Heals leave here, before zone degression, resistances and every damage percentage.
        // Unscaled heals return the bare roll.
        if (isHeal) return value.coerceAtLeast(0)

        // Zone of effect degression first, then resistances.
        val zone = line.zone ?: source.zone
        value = spread(value, zone, context)

        // Resistances.
        if (stats != null) value -= target.valueOf(stats.flatResistanceId)
        // Critical resistance is a flat reduction, taken only on the critical chain.
        if (critical) value -= target.valueOf(CRITICAL_RESISTANCE)
        value -= target.flatReductions

        val percent = resistanceOf(target, stats)
        value = scale(value, PERCENT - percent).coerceAtLeast(0)

        if (specialisable) {
            // Weapon/spell, melee/ranged and final damage percentages.
            value = scale(value, PERCENT + read(sheet, context, if (isWeapon) WEAPON_PERCENT else SPELL_PERCENT))
            value = scale(value, PERCENT + read(sheet, context, if (context.isMelee) MELEE_PERCENT else RANGED_PERCENT))
            value = scale(value, PERCENT - target.valueOf(if (isWeapon) WEAPON_RESISTANCE else SPELL_RESISTANCE))
            value = scale(value, PERCENT - target.valueOf(if (context.isMelee) MELEE_RESISTANCE else RANGED_RESISTANCE))
            value = scale(value, PERCENT + read(sheet, context, FINAL_DAMAGE))
        }

        // The target's incoming multipliers compound into one percentage.
        var taken = PERCENT
        // Each multiplier applies to the running total. 150 then 80 gives 100 → 150 → 120.
        target.incomingMultipliers.forEach { taken = scale(taken, it) }

        return scale(value, taken).coerceAtLeast(0)
    }

    // ------------------------------------------------------------------
    // Push damage, and the two rounding rules
    // ------------------------------------------------------------------

    /** `squares × (⌊level / 2⌋ + 32 + char 84 − char 85) / 4`, never below zero. */
    private fun pushDamage(
        squares: Int,
        sheet: BuildStats,
        context: StrikeContext,
        target: TargetProfile,
    ): Int {
        if (squares <= 0) return 0
        // Push resistance on the target subtracts from the caster's push damage before the base is
        // built.
        val bonus = read(sheet, context, PUSH_DAMAGE) - target.valueOf(PUSH_RESISTANCE)
        val base = sheet.level / 2 + PUSH_CONSTANT + bonus
        // Level 200 and 2 squares with no bonus: base = 100 + 32 = 132, then 2 × 132 / 4 = 66.
        return (squares * base / PUSH_DIVISOR).coerceAtLeast(0)
    }

    private fun amplify(value: Int, power: Int): Int =
        scale(value, PERCENT + power.coerceAtLeast(0))

    private fun scale(value: Int, percentage: Int): Int =
        ((value * percentage.coerceAtLeast(0).toLong()) / 100L).toInt()

    // ------------------------------------------------------------------
    // Reads
    // ------------------------------------------------------------------

    /** The sum of the power characteristics that amplify this line. */
    private fun powerOf(
        source: DamageSource,
        sheet: BuildStats,
        context: StrikeContext,
        stats: ElementalStatistics,
        isWeapon: Boolean,
        isHeal: Boolean,
    ): Int {
        var power = read(sheet, context, stats.characteristicId)

        // Heals do not take the generic power.
        if (!isHeal) power += read(sheet, context, POWER)

        power += read(sheet, context, if (isWeapon) WEAPON_POWER else SPELL_POWER)

        if (source.family == SourceFamily.TRAP) power += read(sheet, context, TRAP_POWER)
        if (source.family == SourceFamily.GLYPH) power += read(sheet, context, GLYPH_POWER)
        if (source.family == SourceFamily.RUNE) power += read(sheet, context, RUNE_POWER)

        return power
    }

    /** The elemental flat damage plus the source's own flat bonus, trap and critical damage. */
    private fun flatOf(
        source: DamageSource,
        sheet: BuildStats,
        context: StrikeContext,
        stats: ElementalStatistics,
        critical: Boolean,
    ): Int {
        var flat = read(sheet, context, stats.flatDamageId)
        flat += source.flatDamageBonus

        // Traps add their dedicated flat damage.
        if (source.family == SourceFamily.TRAP) flat += read(sheet, context, TRAP_DAMAGE)

        // Critical damage is flat and comes after amplification, so power does not multiply it.
        if (critical) flat += read(sheet, context, CRITICAL_DAMAGE)
        return flat
    }

    private fun spread(damage: Int, zone: AttackZone, context: StrikeContext): Int {
        // Below the minimum radius the step count goes negative; the clamp on the factor then
        // turns that into no degression. Steps never exceed the zone's maximum number of
        // applications.
        val lostSteps = (context.distanceFromImpact - zone.minimumRadius)
            .coerceAtMost(zone.maximumApplications)

        // Degression per step away from the impact, clamped to 0..100%.
        val factor = (zone.degressionStepPercent * lostSteps).coerceIn(0, 100)

        val totalPercent = (PERCENT - factor).toLong() * (PERCENT + context.portalBonusPercent)
        // Two percentages are multiplied here, so the divisor is 100 × 100. With a 10% step, 2
        // lost steps and a 0 portal bonus: (100 − 20) × 100 = 8000, and 300 damage gives 300 ×
        // 8000 / 10000 = 240.
        return ((damage * totalPercent) / 10_000L).toInt()
    }

    /**
     * The target's elemental % resistance plus its global % resistance,
     * capped at 50 for a player and 100 for a monster.
     */
    private fun resistanceOf(target: TargetProfile, stats: ElementalStatistics?): Int {
        val zone = if (stats == null) 0 else target.valueOf(stats.percentResistanceId)
        val character = target.valueOf(GLOBAL_RESISTANCE)

        val combined = zone + character
        val cap = if (target.isPlayer) PLAYER_RESISTANCE_CEILING else MONSTER_RESISTANCE_CEILING
        // Only the upper bound is enforced. A negative total passes through and makes the later
        // (100 − percent) factor exceed 100. A player at 40 + 20 ends at 50.
        return if (combined > cap) cap else combined
    }

    // ------------------------------------------------------------------
    // Plumbing
    // ------------------------------------------------------------------

    /**
     * The character's total for [characteristicId], with any scenario boost
     * from the [StrikeContext] added.
     */
    private fun read(sheet: BuildStats, context: StrikeContext, characteristicId: Int): Int {
        val base = sheet.valueOf(characteristicId)
        // A boost missing from the context adds nothing. Present boosts add to the sheet value,
        // and may be negative.
        return base + (context.boosts[characteristicId] ?: 0)
    }

    /** The element a line actually strikes with. */
    private fun resolveElement(
        selector: ElementSelector,
        sheet: BuildStats,
        context: StrikeContext,
    ): Element? = when (selector) {
        is ElementSelector.Fixed -> selector.element
        ElementSelector.None -> null

        // Best/Worst are ranked by the element's characteristic, then its flat damage.
        ElementSelector.Best -> Element.entries.maxWithOrNull(elementRanking(sheet, context))
        ElementSelector.Worst -> Element.entries.minWithOrNull(elementRanking(sheet, context))
    }

    private fun elementRanking(sheet: BuildStats, context: StrikeContext): Comparator<Element> =
        compareBy(
            { read(sheet, context, ElementalStatistics.of(it).characteristicId) },
            // Equal characteristics fall back to the element's flat damage.
            { read(sheet, context, ElementalStatistics.of(it).flatDamageId) },
        )

    /**
     * MINIMUM and MAXIMUM give the same roll for both ends, so the line's range collapses to one
     * value.
     */
    private fun rollOf(line: DamageLine, policy: RollPolicy, atMinimum: Boolean): Int = when (policy) {
        RollPolicy.MINIMUM -> line.minimumRoll
        RollPolicy.MAXIMUM -> line.maximumRoll
        RollPolicy.RANGE -> if (atMinimum) line.minimumRoll else line.maximumRoll
    }

    /** The midpoint of [range], in hundredths. */
    private fun middleOf(range: IntRange): Int = (range.first + range.last) * HALF_IN_HUNDREDTHS

    /**
     * `(normal × (100 − p%) + crit × p%) / 100`, rounded half up: the expected
     * value over normal and critical hits.
     */
    private fun weigh(rate: Int, normal: Int, critical: Int?): Int {
        if (critical == null || rate == 0) return normal
        // Adding 50 before dividing by 100 rounds half up for non-negative totals. Rate 25, normal
        // 1000, critical 1500: 75000 + 37500 + 50 = 112550, then 1125.
        val weighted = normal.toLong() * (PERCENT - rate) + critical.toLong() * rate + HALF_PERCENT
        return (weighted / PERCENT).toInt()
    }

    private companion object {
        const val PERCENT = 100
        const val HALF_PERCENT = 50L
        const val HALF_IN_HUNDREDTHS = 50

        /** Player / monster cap on a resistance, in percent. */
        const val PLAYER_RESISTANCE_CEILING = 50
        const val MONSTER_RESISTANCE_CEILING = 100

        const val PUSH_CONSTANT = 32
        const val PUSH_DIVISOR = 4

        /** Characteristic ids. */
        const val PUSH_DAMAGE = 84
        const val PUSH_RESISTANCE = 85
        const val POWER = 25
        const val CRITICAL = 18
        const val CRITICAL_DAMAGE = 86
        const val CRITICAL_RESISTANCE = 87
        const val WEAPON_MASTERY = 31
        const val TRAP_POWER = 69
        const val TRAP_DAMAGE = 70
        const val BOMB_COMBO = 94
        const val SPELL_POWER = 98
        const val GLYPH_POWER = 106
        const val RUNE_POWER = 110
        const val GLOBAL_RESISTANCE = 101
        const val WEAPON_POWER = 103
        const val FINAL_DAMAGE = 107
        const val RANGED_PERCENT = 120
        const val RANGED_RESISTANCE = 121
        const val WEAPON_PERCENT = 122
        const val SPELL_PERCENT = 123
        const val MELEE_RESISTANCE = 124
        const val MELEE_PERCENT = 125
        const val SPELL_RESISTANCE = 141
        const val WEAPON_RESISTANCE = 142
    }
}

/**
 * Computable = line where a damage range is computed
 * (Direct, LifeSteal, Heal).
 */
private fun LineNature.isComputable(): Boolean =
    this == LineNature.DIRECT || this == LineNature.LIFE_STEAL || this == LineNature.HEAL

/** Element required = every computable nature. */
private val LineNature.needsElement: Boolean get() = isComputable()

/** Actual damage (Direct, LifeSteal) vs heal component. */
private val LineNature.isDamage: Boolean get() = this == LineNature.DIRECT || this == LineNature.LIFE_STEAL
