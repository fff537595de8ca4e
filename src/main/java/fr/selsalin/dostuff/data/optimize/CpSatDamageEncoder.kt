/*
 * Builds a CP-SAT variable equal to a strike's expected damage in hundredths, so a solver can
 * optimise it over variable statistics and modifiers. encode calls encodeExpected, which averages
 * the minimum and maximum outcome of each line, blends normal and critical damage by the clamped
 * critical rate, and rounds. Each line either follows one element's chain or picks a best or worst
 * element through shared selection literals. Small helpers add one auxiliary variable per
 * arithmetic step, with bounds derived from operand domains. Caches for statistics, amplification
 * tables and selections let repeated requests reuse the same variables.
 */
package fr.selsalin.dostuff.data.optimize

import com.google.ortools.sat.BoolVar
import com.google.ortools.sat.CpModel
import com.google.ortools.sat.IntVar
import com.google.ortools.sat.LinearExpr
import com.google.ortools.sat.TableConstraint

import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.damage.DamageLine
import fr.selsalin.dostuff.domain.model.damage.DamageScaling
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.ElementSelector
import fr.selsalin.dostuff.domain.model.damage.ElementalStatistics
import fr.selsalin.dostuff.domain.model.damage.LineNature
import fr.selsalin.dostuff.domain.model.damage.SourceFamily
import fr.selsalin.dostuff.domain.model.damage.SourceKind

import kotlin.math.max
import kotlin.math.min

/**
 * Encodes the expected damage of a strike as CP-SAT variables, reproducing each
 * integer step of the damage computation exactly.
 *
 * Lines aimed at the best or worst element pick the element whose characteristic,
 * then flat damage, is highest or lowest; ties go to the earlier element.
 */
internal class CpSatDamageEncoder(
    private val model: CpModel,
    private val strike: DamageSource,
    private val isMelee: Boolean,
    private val modifier: (Int) -> IntVar = { model.newConstant(0) },
    private val statistic: (Int) -> IntVar,
) {
    // Chooses between the weapon and spell ids for power, damage percent and reduction.
    private val weapon = strike.kind == SourceKind.WEAPON
    // One variable per characteristic id, so the statistic callback runs once per id and every
    // step shares that variable.
    private val reads = mutableMapOf<Int, IntVar>()
    // Keyed by the model indices of the damage and power variables, so identical amplifications
    // reuse one result.
    private val tables = mutableMapOf<Pair<Int, Int>, IntVar>()
    // One selection per direction, shared by all lines and by both normal and critical chains, so
    // every Best line agrees on a single element.
    private val selections = mutableMapOf<Boolean, Map<Element, BoolVar>>()

    fun encode(): IntVar {
        return try {
            encodeExpected()
        } catch (exception: IllegalArgumentException) {
            throw UnsupportedDamageObjectiveException(
                exception.message ?: "Les domaines de dégâts dépassent la représentation exacte.",
            )
        } catch (e: ArithmeticException) {
            throw UnsupportedDamageObjectiveException(
                "Les valeurs de cette frappe dépassent la capacité arithmétique du modèle exact.",
            )
        }
    }

    // Expected value is normal + rate × (critical − normal) / 100, with +50 rounding half up
    // before the truncating division. Example: normal 1150, critical 1500, rate 30 gives (115000 +
    // 10500 + 50) / 100 = 1255.
    private fun encodeExpected(): IntVar {
        val normal = middle(strike.lines, critical = false)
        // With a base critical rate of zero, the critical lines, statistic and modifier are never
        // read.
        if (strike.criticalRate == 0) return normal
        val critical = middle(strike.linesForCritical(), critical = true)
        val uncappedRate = linear(
            listOf(read(CHA_CRITICAL) to 1L, modifier(EFFECT_CRITICAL_CHANCE) to 1L),
            strike.criticalRate.toLong() + strike.criticalRateBonus,
        )
        // The rate is a percentage, so bonuses beyond 0..100 are cut off.
        val rate = clamp(uncappedRate.integer32(), 0, 100)
        val delta = linear(listOf(critical to 1L, normal to -1L))
        return linear(listOf(normal to 100L, multiply(rate, delta) to 1L), constant = 50).divide(100)
    }

    // 50 × minimum + 50 × maximum is the average of the two extremes times 100; rolls 10 and 13
    // give 1150.
    private fun middle(lines: List<DamageLine>, critical: Boolean): IntVar =
        linear(listOf(outcome(lines, critical, minimum = true) to 50L, outcome(lines, critical, minimum = false) to 50L))
            .integer32()

    // Sums the chains of all lines for one roll extreme.
    private fun outcome(lines: List<DamageLine>, critical: Boolean, minimum: Boolean): IntVar =
        linear(lines.map { chain(it, critical, minimum) to 1L }).integer32()

    private fun chain(line: DamageLine, critical: Boolean, minimum: Boolean): IntVar {
        // Only direct and life-steal lines are accepted; anything else ends in
        // UnsupportedDamageObjectiveException through encode.
        require(line.nature == LineNature.DIRECT || line.nature == LineNature.LIFE_STEAL) {
            "Une ligne de cette source n'inflige pas de dégâts que le modèle exact sache représenter."
        }
        return when (val elements = line.element) {
            is ElementSelector.Fixed -> elementChain(line, elements.element, critical, minimum)
            ElementSelector.Best -> chosenCombatSchool(line, critical, minimum, best = true)
            ElementSelector.Worst -> chosenCombatSchool(line, critical, minimum, best = false)
            ElementSelector.None -> throw IllegalArgumentException(
                "Une ligne de cette source ne nomme aucun élément.",
            )
        }
    }

    private fun elementChain(
        line: DamageLine,
        element: Element,
        critical: Boolean,
        minimum: Boolean,
    ): IntVar {
        val characteristics = ElementalStatistics.of(element)
        // The minimum and maximum outcomes are built as separate chains from the two ends of the
        // roll.
        val nominalRoll = if (minimum) line.minimumRoll else line.maximumRoll
        var damage = (
            if (nominalRoll > 0) {
                linear(listOf(modifier(EFFECT_BASE_DAMAGE) to 1L), nominalRoll + strike.baseDamageBonus.toLong())
            } else {
                constant(nominalRoll.toLong())
            }
        ).integer32()
        var preMitigation: IntVar? = null
        // Unscaled lines skip every percentage and flat step and keep only the roll, floored at
        // zero below.
        if (line.scaling == DamageScaling.SCALED) {
            // Power adds the element's characteristic, the all-damage bonus, weapon or spell
            // power, and the power matching a trap, glyph or rune family.
            val characteristicTerms = buildList {
                add(characteristics.characteristicId)
                add(CHA_ALL_DAMAGE_BONUS)
                add(if (weapon) CHA_WEAPON_POWER else CHA_SPELL_POWER)
                when (strike.family) {
                    SourceFamily.TRAP -> add(CHA_TRAP_POWER)
                    SourceFamily.GLYPH -> add(CHA_GLYPH_POWER)
                    SourceFamily.RUNE -> add(CHA_RUNE_POWER)
                    else -> Unit
                }
            }.map { read(it) to 1L }
            // Power raises the roll by damage × (100 + power) / 100, truncated.
            damage = amplify(damage, linear(characteristicTerms))
            val flatTerms = mutableListOf<Pair<IntVar, Long>>(
                damage to 1L,
                read(characteristics.flatDamageId) to 1L,
                modifier(EFFECT_FLAT_DAMAGE) to 1L,
            )
            if (strike.family == SourceFamily.TRAP) flatTerms += read(CHA_TRAP_FIXED_DAMAGE) to 1L
            if (critical) flatTerms += read(CHA_CRITICAL_DAMAGE_FLAT) to 1L
            // The sum before flooring is kept for the early-zero check below.
            preMitigation = linear(flatTerms, strike.flatDamageBonus.toLong()).integer32()
            damage = preMitigation.nonnegative()
            // The weapon damage percent applies after flat damage, on the floored value.
            if (weapon) damage = amplify(damage, read(CHA_WEAPON_DAMAGE_PERCENT))
            if (strike.family == SourceFamily.BOMB) {
                // Bomb power multiplies by (100 + power) / 100, like the reductions below.
                damage = damage.scale(linear(listOf(read(CHA_BOMB_POWER) to 1L), constant = 100))
            }
        }
        // Also floors unscaled lines, so a negative roll contributes zero.
        damage = damage.nonnegative()
        if (line.scaling == DamageScaling.SCALED) {
            // Each factor is (100 + statistic)% floored at zero and truncated separately, so the
            // order of these three steps affects the result; damage 55 with statistic −20 gives
            // 44.
            damage = damage.scale(linear(listOf(read(if (weapon) CHA_WEAPON_DAMAGE_REDUCTION else CHA_SPELL_REDUCTION) to 1L), constant = 100))
            damage = damage.scale(linear(listOf(read(if (isMelee) CHA_MELEE_REDUCTION else CHA_RANGE_REDUCTION) to 1L), constant = 100))
            damage = damage.scale(linear(listOf(read(CHA_INFLICTED_DAMAGE_PERCENT) to 1L), constant = 100))
        }
        // A negative total before flooring yields zero damage whatever the later multipliers.
        if (preMitigation != null && preMitigation.lower() < 0) {
            // The literal is tied to the sign in both directions, so the solver cannot set it
            // freely.
            val negative = model.newBoolVar("damageNegativeFlat")
            model.addLessOrEqual(preMitigation, -1).onlyEnforceIf(negative)
            model.addGreaterOrEqual(preMitigation, 0).onlyEnforceIf(negative.not())
            // When the sum is negative the line yields zero, otherwise the mitigated damage.
            return model.newIntVar(0, damage.upper(), "damageEarlyZero").also { early ->
                model.addEquality(early, 0).onlyEnforceIf(negative)
                model.addEquality(early, damage).onlyEnforceIf(negative.not())
            }
        }
        return damage
    }

    // Builds the chain for every element and equates the result with the chain whose selection
    // literal is true.
    private fun chosenCombatSchool(
        line: DamageLine,
        critical: Boolean,
        minimum: Boolean,
        best: Boolean,
    ): IntVar {
        val selected = selectionOf(best)
        val entries = Element.entries.map { elementChain(line, it, critical, minimum) }
        // The result's domain spans all candidate chains.
        val lower = entries.minOf { it.lower() }
        val upper = entries.maxOf { it.upper() }
        return model.newIntVar(lower, upper, "damageChosenSchool").also { school ->
            Element.entries.forEachIndexed { index, element ->
                model.addEquality(school, entries[index]).onlyEnforceIf(selected.getValue(element))
            }
        }
    }

    // Ranks elements by characteristic × width + flat damage; width exceeds the flat span, so one
    // characteristic point outweighs any flat difference. With flats in 0..9, width 10:
    // characteristic 5 and flat 0 give 50, beating characteristic 4 and flat 9 at 49.
    private fun selectionOf(best: Boolean): Map<Element, BoolVar> = selections.getOrPut(best) {
        val flat = Element.entries.associateWith { read(ElementalStatistics.of(it).flatDamageId) }
        // Width is the full range of any flat damage domain plus one.
        val width = Math.addExact(Math.subtractExact(flat.values.maxOf { it.upper() }, flat.values.minOf { it.lower() }), 1L)
        // Weighting the characteristic by the flat-damage span orders by characteristic first, flat damage second.
        val keys = Element.entries.associateWith { element ->
            val statistics = ElementalStatistics.of(element)
            linear(listOf(read(statistics.characteristicId) to width, flat.getValue(element) to 1L))
        }
        val selected = Element.entries.associateWith { model.newBoolVar("damage" + (if (best) "Best" else "Worst") + it.name) }
        // Exactly one element is selected in each direction.
        model.addExactlyOne(selected.values.toTypedArray())
        Element.entries.forEachIndexed { index, element ->
            Element.entries.forEachIndexed { rival, other ->
                if (other == element) return@forEachIndexed
                // An earlier rival must be beaten by at least 1, a later one only matched; with
                // equal keys at positions 0 and 2, selecting 2 needs key₂ ≥ key₀ + 1 and fails, so
                // position 0 wins.
                val tieMargin = if (rival < index) 1L else 0L
                val difference = linear(listOf(keys.getValue(element) to 1L, keys.getValue(other) to -1L))
                if (best) {
                    model.addGreaterOrEqual(difference, tieMargin).onlyEnforceIf(selected.getValue(element))
                } else {
                    model.addLessOrEqual(difference, -tieMargin).onlyEnforceIf(selected.getValue(element))
                }
            }
        }
        selected
    }

    // Rejects statistics whose domain leaves the 32-bit range.
    private fun read(characteristicId: Int): IntVar = reads.getOrPut(characteristicId) {
        statistic(characteristicId).integer32()
    }

    // Returns a variable equal to amplified(damage, power), built by an element lookup when either
    // side is fixed and by an allowed-assignments table otherwise.
    private fun amplify(damage: IntVar, power: IntVar): IntVar {
        // Negative power is treated as zero.
        val clamped = power.integer32().nonnegative()
        // Zero power leaves damage unchanged.
        if (clamped.lower() == 0L && clamped.upper() == 0L) return damage
        val key = damage.index to clamped.index
        return tables.getOrPut(key) {
            // A fixed damage needs only a lookup over the power domain.
            if (damage.lower() == damage.upper()) {
                val base = damage.lower()
                clamped.lookup { amplified(base, it) }
            } else if (clamped.lower() == clamped.upper()) {
                val modifier = clamped.lower()
                damage.lookup { amplified(it, modifier) }
            } else {
                // Two variable operands need one tuple per pair, capped at one million.
                val rows = (damage.upper() - damage.lower() + 1)
                val columns = (clamped.upper() - clamped.lower() + 1)
                require(Math.multiplyExact(rows, columns) <= 1_000_000L) {
                    "La maîtrise ou les modificateurs variables demandent une table exacte trop volumineuse."
                }
                // amplified is monotone in each argument taken alone, so the result's extremes lie
                // at the four corners.
                val corners = listOf(
                    amplified(damage.lower(), clamped.lower()),
                    amplified(damage.upper(), clamped.upper()),
                    amplified(damage.lower(), clamped.upper()),
                    amplified(damage.upper(), clamped.lower()),
                )
                val result = model.newIntVar(
                    corners.min(),
                    corners.max(),
                    "damageAmplified",
                )
                val table: TableConstraint = model.addAllowedAssignments(
                    arrayOf(damage, clamped, result),
                )
                // Lists every pair of damage and power with its exact result.
                for (base in damage.lower()..damage.upper()) {
                    for (modifier in clamped.lower()..clamped.upper()) {
                        table.addTuple(longArrayOf(base, modifier, amplified(base, modifier)))
                    }
                }
                result
            }
        }
    }

    private fun amplified(damage: Long, modifier: Long): Long {
        // Keeps 100 + modifier and the inputs within Int range.
        require(damage in Int.MIN_VALUE..Int.MAX_VALUE && modifier in 0L..(Int.MAX_VALUE - 100L))
        // Integer arithmetic truncating toward zero reproduces the damage computation; 37 with
        // modifier 50 gives 55.5, hence 55.
        val product = damage * (100 + modifier) / 100
        require(product < Int.MAX_VALUE && product > Int.MIN_VALUE)
        return product
    }

    // Turns a variable into the variable evaluate(x) through an element constraint indexed by x −
    // lower; a constant is returned when every value is equal.
    private fun IntVar.lookup(evaluate: (Long) -> Long): IntVar {
        val first = lower()
        val size = upper() - first + 1
        require(size in 1..1_000_000) {
            "Les domaines de cette frappe demandent une table exacte trop volumineuse."
        }
        val values = LongArray(size.toInt()) { evaluate(first + it) }
        if (values.min() == values.max()) return constant(values.first())
        val result = model.newIntVar(values.min(), values.max(), "damageLookup")
        val index = linear(listOf(this to 1L), constant = -first)
        model.addElement(index, values, result)
        return result
    }

    // Multiplies by a percentage floored at zero and divides by 100 with truncation.
    private fun IntVar.scale(percentage: IntVar): IntVar = multiply(
        this,
        percentage.integer32().nonnegative(),
    ).divide(100).integer32()

    // Only checks the bounds and returns the same variable.
    private fun IntVar.integer32(): IntVar {
        require(lower() >= Int.MIN_VALUE && upper() <= Int.MAX_VALUE) {
            "Les valeurs de cette frappe dépassent la représentation entière du moteur de dégâts."
        }
        return this
    }

    // A fixed operand keeps the product linear; otherwise the bounds of an interval product are
    // its four corner products.
    private fun multiply(first: IntVar, second: IntVar): IntVar {
        if (first.lower() == first.upper()) return linear(listOf(second to first.lower()))
        if (second.lower() == second.upper()) return linear(listOf(first to second.lower()))
        val corners = listOf(
            Math.multiplyExact(first.lower(), second.lower()),
            Math.multiplyExact(first.lower(), second.upper()),
            Math.multiplyExact(first.upper(), second.lower()),
            Math.multiplyExact(first.upper(), second.upper()),
        )
        return model.newIntVar(
            corners.min(),
            corners.max(),
            "damageProduct",
        ).also { product ->
            model.addMultiplicationEquality(product, first, second)
        }
    }

    private fun IntVar.divide(denominator: Long): IntVar {
        // CP-SAT division truncates toward zero, which is monotone, so dividing the bounds gives
        // the quotient's bounds.
        val quotient = model.newIntVar(lower() / denominator, upper() / denominator, "damageQuotient")
        model.addDivisionEquality(quotient, this, constant(denominator))
        return quotient
    }

    // Keeps a variable that cannot go negative, returns zero for one that cannot be positive, and
    // otherwise adds max(x, 0).
    private fun IntVar.nonnegative(): IntVar {
        if (lower() >= 0) return this
        if (upper() <= 0) return constant(0)
        val clipped = model.newIntVar(0, upper(), "damageNonnegative")
        model.addMaxEquality(clipped, arrayOf(this, constant(0)))
        return clipped
    }

    // Applies max with the minimum, then min with the maximum; a value in −5..130 becomes 0..130,
    // then 0..100.
    private fun clamp(value: IntVar, minimum: Long, maximum: Long): IntVar {
        val floorValue = model.newIntVar(max(value.lower(), minimum), max(value.upper(), minimum), "damageFloor")
        model.addMaxEquality(floorValue, arrayOf(value, constant(minimum)))
        return model.newIntVar(min(floorValue.lower(), maximum), min(floorValue.upper(), maximum), "damageCap").also {
            model.addMinEquality(it, arrayOf(floorValue, constant(maximum)))
        }
    }

    // Adds a fresh variable equal to the weighted sum, bounded by summing each term's interval;
    // overflow throws ArithmeticException, which encode translates.
    private fun linear(terms: List<Pair<IntVar, Long>>, constant: Long = 0): IntVar {
        val expression = LinearExpr.newBuilder().add(constant)
        var minimum = constant
        var maximum = constant
        terms.forEach { (variable, factor) ->
            expression.addTerm(variable, factor)
            val first = Math.multiplyExact(variable.lower(), factor)
            val second = Math.multiplyExact(variable.upper(), factor)
            minimum = Math.addExact(minimum, minOf(first, second))
            maximum = Math.addExact(maximum, maxOf(first, second))
        }
        return model.newIntVar(minimum, maximum, "damageSum").also {
            model.addEquality(it, expression.build())
        }
    }

    private fun constant(value: Long): IntVar = model.newConstant(value)
    // The domain is stored as sorted interval bounds, so its first and last entries are the
    // minimum and maximum.
    private fun IntVar.lower(): Long = builder.domainList.first()
    private fun IntVar.upper(): Long = builder.domainList.last()

    // CHA ids go to the statistic callback through read, EFFECT ids to the modifier callback.
    private companion object {
        const val CHA_CRITICAL = 18
        const val CHA_ALL_DAMAGE_BONUS = 25
        const val CHA_WEAPON_DAMAGE_PERCENT = 31
        const val CHA_TRAP_POWER = 69
        const val CHA_TRAP_FIXED_DAMAGE = 70
        const val CHA_CRITICAL_DAMAGE_FLAT = 86
        const val CHA_BOMB_POWER = 94
        const val CHA_SPELL_POWER = 98
        const val CHA_WEAPON_POWER = 103
        const val CHA_GLYPH_POWER = 106
        const val CHA_INFLICTED_DAMAGE_PERCENT = 107
        const val CHA_RUNE_POWER = 110
        const val CHA_RANGE_REDUCTION = 120
        const val CHA_WEAPON_DAMAGE_REDUCTION = 122
        const val CHA_SPELL_REDUCTION = 123
        const val CHA_MELEE_REDUCTION = 125
        const val EFFECT_FLAT_DAMAGE = 283
        const val EFFECT_CRITICAL_CHANCE = 287
        const val EFFECT_BASE_DAMAGE = 293
    }
}
