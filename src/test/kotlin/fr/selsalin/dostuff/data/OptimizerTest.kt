/*
 * Runs the whole optimizer against a four-item catalogue held in memory and checks the build it
 * finishes with: that it meets a minimum, that a negative objective weight lowers a piece's score,
 * and that a minimum no piece can reach ends as infeasible. The search helper builds a
 * CpSatOptimizerRepositoryImpl from the catalogue, the test directories, a preferences repository
 * rooted in the JUnit temporary directory and a machine memory repository. It then collects every
 * update that OptimizeBuildUseCase emits, and each test reads the last one. The catalogue
 * overrides only search, effectTemplates and setById and hands every other member to a proxy that
 * throws, so a call to any other member fails the test.
 */
package fr.selsalin.dostuff.data

import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.data.optimize.CpSatOptimizerRepositoryImpl
import fr.selsalin.dostuff.data.platform.MachineMemoryRepositoryImpl
import fr.selsalin.dostuff.data.preferences.PreferencesRepositoryImpl
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.OptimizationUpdate
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.optimize.OptimizeBuildUseCase
import fr.selsalin.dostuff.item
import fr.selsalin.dostuff.stat
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/**
 * Each test gets a fresh temporary home, so no preferences carry over from one search to the next.
 */
class OptimizerTest {
    /**
     * Only the preferences repository is rooted here; the other collaborators take the
     * TestDirectories object itself.
     */
    @TempDir
    lateinit var home: Path

    /** A four-piece catalogue: only hat 2 brings the wisdom a minimum of 30 asks for. */
    private class TinyCatalogue(private val items: List<EquipmentItem>) : EncyclopediaRepository by unused() {
        /**
         * A query with no level range returns all four pieces; any other query field is ignored.
         */
        override suspend fun search(query: ItemQuery) =
            Outcome.Success(items.filter { query.levelRange == null || it.level in query.levelRange!! })
        /**
         * An empty template map, so no effect needs a template to be scored.
         */
        override suspend fun effectTemplates() = Outcome.Success(emptyMap<Int, fr.selsalin.dostuff.domain.model.EffectTemplate>())
        /**
         * Every set lookup fails with NotFound, whatever the id.
         */
        override suspend fun setById(id: Int) = Outcome.Failure(DomainError.NotFound("set $id"))
    }

    /**
     * Characteristic 11 is the objective: hat 1 gives 100 and hat 2 gives 50 plus 30 of
     * characteristic 12, ring 3 gives 20 of characteristic 11 and ring 4 gives 10 of
     * characteristic 12.
     */
    private val catalogue = TinyCatalogue(
        listOf(
            item(1, EquipmentSlot.HAT, listOf(stat(11, 100))),
            item(2, EquipmentSlot.HAT, listOf(stat(11, 50), stat(12, 30))),
            item(3, EquipmentSlot.RING, listOf(stat(11, 20))),
            item(4, EquipmentSlot.RING, listOf(stat(12, 10))),
        ),
    )

    /**
     * The optional items argument lets a test search a different catalogue with the same wiring.
     */
    private fun search(request: OptimizationRequest, items: TinyCatalogue = catalogue): List<OptimizationUpdate> = runBlocking {
        val optimizer = CpSatOptimizerRepositoryImpl(
            items,
            TestDirectories,
            PreferencesRepositoryImpl(TestDirectories(home).directories, JsonFileStore(), TestDirectories),
            MachineMemoryRepositoryImpl(TestDirectories),
        )
        // toList waits for the flow to complete, so the last element is the optimizer's final
        // update.
        OptimizeBuildUseCase(optimizer)(request).toList()
    }

    @Test
    fun `the optimizer finds the best build that meets a minimum`() {
        // The minimum rules out hat 1, because two copies of ring 4 reach only 20 of
        // characteristic 12. With hat 2, two copies of ring 3 give 50 + 40 = 90 of characteristic
        // 11.
        val updates = search(OptimizationRequest(listOf(ObjectiveLine(11)), minimums = mapOf(12 to 30), level = 200))
        val result = assertIs<OptimizationUpdate.Finished>(updates.last()).result
        // Hat 2 alone meets the wisdom; a ring outside any set may be worn twice.
        assertEquals(listOf(2, 3, 3), result.build.loadout.equipped.map { it.id }.sorted())
        // The achieved 30 comes from hat 2 alone, since ring 3 carries no characteristic 12.
        assertEquals(30, result.constraints.single().achieved)

        // With no minimum, hat 1 and two copies of ring 3 score 100 + 40 = 140 of characteristic
        // 11.
        val free = search(OptimizationRequest(listOf(ObjectiveLine(11)), level = 200))
        assertEquals(listOf(1, 3, 3), assertIs<OptimizationUpdate.Finished>(free.last()).result.build.loadout.equipped.map { it.id }.sorted())
    }

    @Test
    fun `a negative weight on a capped characteristic counts the build's real total`() {
        // This catalogue holds no rings, so the build can only differ in which hat it wears.
        val hats = TinyCatalogue(listOf(item(1, EquipmentSlot.HAT, listOf(stat(11, 100))), item(5, EquipmentSlot.HAT, listOf(stat(11, 110), stat(18, 30)))))
        val updates = search(OptimizationRequest(listOf(ObjectiveLine(11), ObjectiveLine(18, weight = -1)), level = 200), hats)
        // 110 - 30 critical hits scores below the plain 100 of hat 1.
        assertEquals(listOf(1), assertIs<OptimizationUpdate.Finished>(updates.last()).result.build.loadout.equipped.map { it.id })
    }

    @Test
    fun `an impossible minimum ends as infeasible`() {
        // No build can reach 1000: hat 2 and two copies of ring 4 top out at 30 + 20 = 50 of
        // characteristic 12.
        val updates = search(OptimizationRequest(listOf(ObjectiveLine(11)), minimums = mapOf(12 to 1000), level = 200))
        // The flow ends with the Infeasible object itself rather than a Finished update.
        assertEquals(OptimizationUpdate.Infeasible, updates.last())
    }
}

/** Every member the optimizer never calls fails loudly. */
private fun unused(): EncyclopediaRepository =
    java.lang.reflect.Proxy.newProxyInstance(
        EncyclopediaRepository::class.java.classLoader,
        arrayOf(EncyclopediaRepository::class.java),
    ) { _, method, _ -> error("${method.name} is not part of the search") } as EncyclopediaRepository
