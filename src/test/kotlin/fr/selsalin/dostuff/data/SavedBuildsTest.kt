/*
 * Round-trips saved builds through the JSON store under a temporary home and checks how stored
 * documents that don't fit are read. The first test saves a build that uses scrolls, allocation,
 * forgemagic, a forge, a transcendence and a pet level, and saves a second, older build. It then
 * checks the order they read back in, the trimmed name and the rebuilt definition, and that a
 * deleted build is gone. The second test writes builds.json by hand with an unknown class, an
 * unknown slot and an unknown characteristic, and checks what is kept. Each repository() call is a
 * new instance, so every step reads from the file.
 */
package fr.selsalin.dostuff.data

import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.data.builds.SavedBuildRepositoryImpl
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.item
import fr.selsalin.dostuff.stat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class SavedBuildsTest {
    @TempDir
    lateinit var home: Path

    /**
     * A new repository per call, so nothing held in memory can hide a write that didn't reach the
     * file.
     */
    private fun repository() = SavedBuildRepositoryImpl(TestDirectories(home).directories, JsonFileStore(), TestDirectories)

    /**
     * Keyed by id, because toDefinition looks the pieces up by the ids a saved build stores.
     */
    private val items = listOf(
        item(1, EquipmentSlot.HAT, listOf(stat(10, 40))), item(2, EquipmentSlot.RING),
        item(3, EquipmentSlot.CAPE), item(4, EquipmentSlot.PET),
    ).associateBy { it.id }

    /**
     * Every part of a definition is set here, so comparing it after the round trip checks that
     * each part is saved. The ring goes to index 1, its second position, rather than index 0.
     */
    private val definition = BuildDefinition(level = 180, characterClass = CharacterClass.CRA, gender = Gender.FEMALE)
        .withScroll(PrimaryCharacteristic.AGILITY, 100)
        .withAllocation(PrimaryCharacteristic.AGILITY, 200)
        .withForgemagic(25, 10)
        .equipping(items.getValue(1), null).equipping(items.getValue(2), 1)
        .equipping(items.getValue(3), null).equipping(items.getValue(4), null)
        .withForge(LoadoutPosition(EquipmentSlot.HAT, 0), ItemForge(rolls = mapOf(10 to 45), exotics = mapOf(19 to 1)))
        .withTranscendence(LoadoutPosition(EquipmentSlot.CAPE, 0), TranscendenceRunes.all.first())
        .withPetLevel(12)

    @Test
    fun `a saved build reads back identical in a new session, and a deleted one is gone`() = runTest {
        // The name has spaces around it, and the saved build reads back with them trimmed.
        val saved = SavedBuild.of("b1", "  Crâ agi ", definition, savedAtEpochMilli = 1_700_000_000_000)
        assertEquals(Outcome.Success(Unit), SaveBuildUseCase(repository())(saved))
        // The second build is saved at 5, long before the first, so it sorts after it.
        assertEquals(Outcome.Success(Unit), SaveBuildUseCase(repository())(SavedBuild.of("b2", "Autre", BuildDefinition(), 5)))

        val reread = ObserveSavedBuildsUseCase(repository())().first()
        assertEquals(listOf("b1", "b2"), reread.map { it.id }) // newest first
        // The reread build must equal the one passed to save, all fields included.
        assertEquals(saved, reread[0])
        assertEquals("Crâ agi", reread[0].name)
        // The stored ids are matched back to the items map, and the definition they give must
        // equal the one built above.
        assertEquals(definition, reread[0].toDefinition(items))

        // Deleting b1 must leave b2 in the file.
        DeleteSavedBuildUseCase(repository())("b1")
        assertEquals(listOf("b2"), ObserveSavedBuildsUseCase(repository())().first().map { it.id })
    }

    @Test
    fun `a stored build of an unknown class is skipped, and unknown entries are dropped`() = runTest {
        val file = home.resolve("config/dostuff/builds.json")
        Files.createDirectories(file.parent)
        // Build x has breedId 99, which matches no class. Build y has a NOSE slot and a
        // characteristic key 999, neither of which exists.
        Files.writeString(
            file,
            """{"builds":[{"id":"x","name":"X","level":50,"breedId":99,"female":false,"savedAt":2},
               {"id":"y","name":"Y","level":50,"breedId":8,"female":false,"savedAt":1,
                "items":{"HAT":[1],"NOSE":[7]},"scrolled":{"10":20,"999":5}}]}""",
        )
        val builds = ObserveSavedBuildsUseCase(repository())().first()
        // Only x is skipped; y is kept with its unknown entries removed.
        assertEquals(listOf("y"), builds.map { it.id })
        // The unknown NOSE slot is dropped, and the HAT entry is kept.
        assertEquals(mapOf(EquipmentSlot.HAT to listOf(1)), builds[0].itemIds)
        // Key "10" reads as STRENGTH; key 999 matches no characteristic and is dropped.
        assertEquals(mapOf(PrimaryCharacteristic.STRENGTH to 20), builds[0].scrolled)
    }
}
