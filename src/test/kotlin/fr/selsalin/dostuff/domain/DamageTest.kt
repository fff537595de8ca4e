/*
 * These tests check ComputeDamageUseCase against stat sheets built by ComputeBuildStatsUseCase. A
 * DamageSource comes from the local spell helper, DamageSource.ofWeapon or
 * DamageSource.ofSpellLevel. The report gives min/max/average per roll kind, an optional critical
 * reading, expected values in hundredths, and per-turn totals for a given number of action points.
 * The target profile, strike context and zone each adjust a line's value before it is summed.
 */
package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.WeaponProfile
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic.INTELLIGENCE
import fr.selsalin.dostuff.domain.model.damage.AttackZone
import fr.selsalin.dostuff.domain.model.damage.DamageLine
import fr.selsalin.dostuff.domain.model.damage.DamageScaling
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.ElementSelector
import fr.selsalin.dostuff.domain.model.damage.LineNature
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.damage.StrikeContext
import fr.selsalin.dostuff.domain.model.damage.TargetProfile
import fr.selsalin.dostuff.domain.model.spell.Spell
import fr.selsalin.dostuff.domain.model.spell.SpellEffectLine
import fr.selsalin.dostuff.domain.model.spell.SpellLevel
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.damage.ComputeDamageUseCase
import fr.selsalin.dostuff.item
import fr.selsalin.dostuff.stat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DamageTest {
    /**
     * One stateless use case instance serves every test.
     */
    private val damage = ComputeDamageUseCase()
    /**
     * A level-200 sheet with no points or gear. Scaled lines on it keep their base values, so
     * fire(100) reads 100 unless a target, zone or boost changes it.
     */
    private val bare = ComputeBuildStatsUseCase()(BuildDefinition(level = 200))

    /**
     * The critical rate of 0 means reports on this source have no critical reading, which the
     * heal/push test relies on.
     */
    private fun spell(vararg lines: DamageLine, zone: AttackZone = AttackZone.singleCell) = DamageSource(
        identifier = 1, name = "Sort", kind = SourceKind.SPELL, actionPointCost = 3, minimumRange = 1,
        maximumRange = 5, criticalRate = 0, zone = zone, lines = lines.toList(),
    )

    /**
     * The default effect id 99 matches the weapon stat and the spell line used elsewhere. The heal
     * overrides it with 108.
     */
    private fun fire(min: Int, max: Int = min, nature: LineNature = LineNature.DIRECT, effectId: Int = 99) =
        DamageLine(nature, ElementSelector.Fixed(Element.FIRE), DamageScaling.SCALED, min, max, effectId)

    @Test
    fun `a weapon's damage scales with the build and blends its critical hit`() {
        // The assertions read back 4 as the action point cost, 25 as the critical rate and 5 as
        // the bonus added to each critical roll.
        val weapon = WeaponProfile(4, 1, 1, 25, 5, false, listOf(stat(0, 10, 20, effectId = 99)))
        val sword = item(5, EquipmentSlot.WEAPON, weapon = weapon, typeId = 6)
        // The forgemagic value 5 under 89 supplies the flat "+ 5 fire damage" in the formula
        // below.
        val build = BuildDefinition(level = 200).withAllocation(INTELLIGENCE, 100).withForgemagic(89, 5)
        val sheet = ComputeBuildStatsUseCase()(build.equipping(sword, null))
        // ofWeapon returns a nullable source, and the lambda picks FIRE as the element.
        val source = DamageSource.ofWeapon(sword) { Element.FIRE }!!

        val report = damage(source, sheet)

        // 10..20 × (100 + 100 intelligence)% + 5 fire damage
        assertEquals(25 to 45, report.normal.minimum to report.normal.maximum)
        // The average of 25 and 45 is 35, kept in hundredths as 3500.
        assertEquals(3500, report.normal.averageHundredths)
        // The critical raises each roll by the weapon's bonus: 15..25 → 35..55.
        assertEquals(35 to 55, report.critical!!.minimum to report.critical!!.maximum)
        assertEquals(25, report.criticalRate)
        assertEquals(3750, report.expectedHundredths) // (3500 × 75 + 4500 × 25) / 100
        // 11 action points at 4 each allow two casts, and 2 × 3750 = 7500.
        assertEquals(7500, report.expectedPerTurnHundredths(source, 11)) // two casts at 4 AP
        // 100 × 107% is 107, with no point lost to a float product.
        val seven = ComputeBuildStatsUseCase()(BuildDefinition(level = 200).withAllocation(INTELLIGENCE, 7))
        // Seven intelligence gives 107 %, and the product must come out at exactly 107.
        assertEquals(107, damage(spell(fire(100)), seven).normal.maximum)
    }

    @Test
    fun `resistances are capped for a player, zones degrade and the target's multipliers compound`() {
        val resistant = mapOf(55 to 5, 34 to 40, 101 to 20)
        // The same target values give 47 against a player but 38 otherwise, because the cap
        // applies only when isPlayer is set.
        assertEquals(47, damage(spell(fire(100)), bare, target = TargetProfile(isPlayer = true, values = resistant)).normal.maximum)
        assertEquals(38, damage(spell(fire(100)), bare, target = TargetProfile(values = resistant)).normal.maximum)
        // Incoming multipliers compound: 100 × 150 % = 150, then × 80 % = 120.
        assertEquals(120, damage(spell(fire(100)), bare, target = TargetProfile(incomingMultipliers = listOf(150, 80))).normal.maximum)
        val zone = AttackZone(radius = 3, degressionStepPercent = 10, maximumApplications = 4)
        // Two cells from impact at 10 % per step leaves 100 × (100 − 2 × 10) % = 80.
        assertEquals(80, damage(spell(fire(100), zone = zone), bare, StrikeContext(distanceFromImpact = 2)).normal.maximum)
        // A flat total that drives the value negative ends the line at 0.
        assertEquals(0, damage(spell(fire(10)), bare, StrikeContext(boosts = mapOf(89 to -50))).normal.maximum)
    }

    @Test
    fun `each line nature takes its own branch`() {
        // A direct line with ElementSelector.None is reported as unsupported rather than computed.
        val unsupported = DamageLine(LineNature.DIRECT, ElementSelector.None, DamageScaling.SCALED, 50, 50, 97)
        val heal = fire(30, nature = LineNature.HEAL, effectId = 108)
        val push = DamageLine(LineNature.PUSH, ElementSelector.None, DamageScaling.SCALED, 2, 2, 5)
        // Under the target value of 50, the fire line drops from 10 to 5, while the 30 heal is
        // unaffected.
        val report = damage(spell(fire(10), unsupported, heal, push), bare, target = TargetProfile(values = mapOf(34 to 50)))

        assertTrue(report.lines[1].isUnsupported)
        assertEquals(5, report.normal.maximum) // the unsupported line adds nothing
        assertEquals(30..30, report.normal.healed) // heals ignore resistances
        assertEquals(66, report.normal.pushed) // push damage, 2 × (200 / 2 + 32) / 4, kept out of the total
        assertNull(report.critical) // a source without a critical rate never crits

        // Best picks the element with the highest characteristic.
        val best = DamageLine(LineNature.DIRECT, ElementSelector.Best, DamageScaling.SCALED, 10, 10, 2822)
        // With 50 intelligence and nothing else allocated, intelligence is the highest
        // characteristic. The assertion shows it resolves to FIRE.
        val sheet = ComputeBuildStatsUseCase()(BuildDefinition().withAllocation(INTELLIGENCE, 50))
        assertEquals(Element.FIRE, damage(spell(best), sheet).lines.single().element)
    }

    @Test
    fun `a spell whose damage grows with each cast reports one reading per later cast and sums them over a turn`() {
        val lines = listOf(
            SpellEffectLine(99, Element.FIRE, 10, 15),
            SpellEffectLine(293, null, 7, null, extra = 5), // +5 base damage to spell 7 on each cast
        )
        val level = SpellLevel(7, 1, 1, 3, 1, 5, false, 0, 3, 0, false, false, true, false, lines, emptyList())
        // The assertion reads back the Spell's second argument, 9, as requiredBreedId.
        val source = DamageSource.ofSpellLevel(Spell(7, 9, 0, 0, 0, 0, "Flèche ardente", ""), level)
        assertEquals(9, source.requiredBreedId)

        val report = damage(source, bare)
        // The 10..15 roll averages 12.5, which is 1250 in hundredths.
        assertEquals(1250, report.expectedHundredths) // 10..15
        assertEquals(listOf(1750, 2250), report.laterReadings.map { it.normal.averageHundredths }) // +5, +10
        // 1250 + 1750 + 2250 = 5250 over the three allowed casts.
        assertEquals(5250, report.expectedPerTurnHundredths(source, actionPoints = 12)) // capped at 3 casts
        // A turn of more casts than the report has readings for has no figure.
        assertNull(report.expectedPerTurnHundredths(source.copy(maximumCastsPerTurn = 5), actionPoints = 15))
    }
}
