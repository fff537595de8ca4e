/*
 * Runs the Stuff page against a local game-data server that serves smallCatalogue. The server's
 * port reaches each session through the host map. The equipStrengthHat helper synchronizes the
 * catalogue, sets level 200, records stat 10 and equips item 1 from the hat picker. The first test
 * checks the hat's +40 and that an oversized strength allocation is capped. The second test checks
 * that a saved build reloads in a new session.
 */
package fr.selsalin.dostuff.presentation

import fr.selsalin.dostuff.AppSession
import fr.selsalin.dostuff.await
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic.STRENGTH
import fr.selsalin.dostuff.gameDataServer
import fr.selsalin.dostuff.presentation.page.stuff.StuffAction
import fr.selsalin.dostuff.presentation.page.stuff.StuffViewModel
import fr.selsalin.dostuff.smallCatalogue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

/** J11, J12 and J14: the Stuff page on a catalogue synchronized from a loopback game-data API. */
class StuffViewModelTest {
    @TempDir
    lateinit var home: Path

    /**
     * JUnit creates one instance per test method by default, so each test gets its own server,
     * stopped by the AfterEach below.
     */
    private val gameData = gameDataServer(smallCatalogue)
    private val hosts = mapOf("dostuff.gamedata.url" to "http://127.0.0.1:${gameData.address.port}")

    @AfterEach
    fun stop() = gameData.stop(0)

    /** Fills the catalogue through the page, sets level 200 and equips the strength hat from the picker. */
    private fun StuffViewModel.equipStrengthHat(): Int {
        onAction(StuffAction.Synchronize)
        state.await { it.isCatalogueReady }
        onAction(StuffAction.SetLevel(200))
        // Stat 10 is read before the hat is equipped and returned as the baseline that callers add
        // the hat's bonus to.
        val before = state.await { it.stats != null && it.build.level == 200 }.stats!!.valueOf(10)
        onAction(StuffAction.SelectSlot(EquipmentSlot.HAT))
        // The candidate list fills in after the slot is selected, so this waits for item 1 to
        // appear and equips that exact candidate.
        onAction(StuffAction.Equip(state.await { s -> s.candidates.any { it.id == 1 } }.candidates.first { it.id == 1 }))
        state.await { s -> s.build.loadout.equipped.any { it.id == 1 } }
        return before
    }

    @Test
    fun `an equipped item adds to the computed stats and an allocation past the budget is held to it`() {
        AppSession(home, hosts).use { session ->
            val page = session.viewModel<StuffViewModel>()
            val before = page.equipStrengthHat()
            // The stats are read from the current value without waiting, after the helper has
            // already awaited the equip.
            assertEquals(before + 40, page.state.value.stats!!.valueOf(10))
            page.onAction(StuffAction.SetAllocation(STRENGTH, 10_000))
            val held = page.state.await { it.build.allocationOf(STRENGTH) > 0 }
            // At level 200 the budget is 5 points for each of the 199 levels past 1, which is 995
            // points. A request for 10,000 is therefore held to what 995 points buy.
            assertEquals(STRENGTH.valueAffordableWith(995), held.build.allocationOf(STRENGTH)) // 5 points a level past 1
            // The capped allocation is expected to add one-for-one to stat 10, on top of the hat's
            // 40.
            assertEquals(before + 40 + held.build.allocationOf(STRENGTH), held.stats!!.valueOf(10))
        }
    }

    @Test
    fun `a saved build loads back in a new session`() {
        val id = AppSession(home, hosts).use { session ->
            val page = session.viewModel<StuffViewModel>()
            page.equipStrengthHat()
            // The padded name checks that the stored name comes back trimmed to "Force".
            page.onAction(StuffAction.SaveBuild("  Force  "))
            // The saved id is the result of the first use block, and the second session loads by
            // it.
            page.state.await { it.savedBuildId != null }.savedBuildId!!
        }
        AppSession(home, hosts).use { session ->
            val page = session.viewModel<StuffViewModel>()
            // A new AppSession on the same home must restore level 200 and the single equipped hat
            // from this id.
            page.onAction(StuffAction.LoadBuild(id))
            val loaded = page.state.await { it.savedBuildId == id }
            assertEquals("Force", loaded.savedBuildName)
            assertEquals(200, loaded.build.level)
            assertEquals(listOf(1), loaded.build.loadout.equipped.map { it.id })
        }
    }
}
