/*
 * These tests compute how far each equipped piece sits from a perfect roll, weighted in hundredths
 * by forge weight. The fixture build combines four cases: a forged hat with an exotic, a cape with
 * a transcendence rune, a Dofus that cannot be forged, and a pet whose value comes from a level
 * progression. The same progressions also feed ComputeBuildStatsUseCase, linking the pet level to
 * the sheet's vitality.
 */
package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.GapKind
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LevelProgression
import fr.selsalin.dostuff.domain.model.build.LevelStep
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PetProgression
import fr.selsalin.dostuff.domain.model.build.PetProgressions
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceTier
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeRollGapsUseCase
import fr.selsalin.dostuff.item
import fr.selsalin.dostuff.stat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RollGapsTest {
    /**
     * Strength rolls 20..40 and vitality is a fixed 100, so only strength can fall short.
     */
    private val hat = item(1, EquipmentSlot.HAT, listOf(stat(10, 20, 40), stat(11, 100)), typeId = 16)
    private val cape = item(2, EquipmentSlot.CAPE, listOf(stat(13, 30)), typeId = 17)
    private val dofus = item(3, EquipmentSlot.DOFUS, listOf(stat(25, 20)), typeId = 23)
    /**
     * The pet line's 0..80 range is driven by effect 125, which the progression below maps.
     */
    private val pet = item(4, EquipmentSlot.PET, listOf(stat(11, 0, 80, effectId = 125)), typeId = 18)
    /**
     * The pet with id 4 has a 1..100 level range, the maximum the assertions read back. Effect 125
     * progresses by one step.
     */
    private val progressions = PetProgressions(
        mapOf(4 to PetProgression(1, 100, mapOf(125 to LevelProgression(listOf(LevelStep(100, 10_000)))))),
    )
    private val build = BuildDefinition()
        .equipping(hat, null).equipping(cape, null).equipping(dofus, null).equipping(pet, null)
        .withForge(LoadoutPosition(EquipmentSlot.HAT, 0), ItemForge(rolls = mapOf(10 to 35), exotics = mapOf(1 to 1)))
        .withTranscendence(
            LoadoutPosition(EquipmentSlot.CAPE, 0),
            TranscendenceRune(10, TranscendenceTier.TA, 5, 1, 0, "Rune"),
        )
        .withPetLevel(50)

    @Test
    fun `the roll gaps of a build weigh each line's distance from perfect by its forge weight`() {
        val gaps = ComputeRollGapsUseCase()(build, progressions = progressions)
        val byItem = gaps.items.associateBy { it.item.id }

        val hatLines = byItem.getValue(1).lines
        assertEquals(listOf(GapKind.NATURAL, GapKind.NATURAL, GapKind.EXOTIC), hatLines.map { it.kind })
        // Strength forged to 35 of 40 at 100 a point gives −500. Vitality is already at its
        // maximum, and the exotic action point adds 10 000.
        assertEquals(listOf(-500, 0, 10_000), hatLines.map { it.weightHundredths }) // 35 of 40 strength at 100
        // The rune is the cape's last line and counts as a 500 gain.
        assertEquals(GapKind.RUNE to 500, byItem.getValue(2).lines.last().let { it.kind to it.weightHundredths })
        // A piece that cannot be forged is fixed and loses nothing.
        assertTrue(byItem.getValue(3).isFixed)
        assertEquals(0, byItem.getValue(3).weightHundredths)
        // A pet is measured against its maximum level: 50 vitality of 100, at 20 a point.
        val petGap = byItem.getValue(4)
        assertEquals(GapKind.LEVEL, petGap.lines.single().kind)
        assertEquals(-1000, petGap.weightHundredths)
        assertEquals(50 to 100, petGap.level to petGap.maximumLevel)

        // The pet's −1000 is the lowest net, and the hat's 9500 the highest.
        assertEquals(4, gaps.worst!!.item.id)
        assertEquals(1, gaps.best!!.item.id)
        // Items count whole: the hat nets 9500, the cape 500, the pet -1000.
        assertEquals(-1000 to 10_000, gaps.lossHundredths to gaps.gainHundredths)
    }

    @Test
    fun `a pet level reads its progression in the stats, and a new pet resets the level`() {
        val stats = ComputeBuildStatsUseCase()(build, progressions = progressions)
        // The hat's 100 plus the pet's 50 at level 50 of its progression.
        assertEquals(100 + 50, stats.breakdownOf(PrimaryCharacteristic.VITALITY).total) // hat + pet at level 50
        // Equipping another pet in slot 0 clears the stored pet level.
        assertNull(build.equipping(item(9, EquipmentSlot.PET), 0).petLevel)
    }
}
