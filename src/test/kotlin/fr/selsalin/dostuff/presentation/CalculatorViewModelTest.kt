package fr.selsalin.dostuff.presentation

import fr.selsalin.dostuff.AppSession
import fr.selsalin.dostuff.await
import fr.selsalin.dostuff.gameDataServer
import fr.selsalin.dostuff.presentation.page.calculator.CalculatorAction
import fr.selsalin.dostuff.presentation.page.calculator.CalculatorPhase
import fr.selsalin.dostuff.presentation.page.calculator.CalculatorViewModel
import fr.selsalin.dostuff.smallCatalogue
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

/** J15: the Calculator page runs the CP-SAT search on a catalogue synchronized from a loopback API. */
class CalculatorViewModelTest {
    @Test
    fun `the minimums seeded from the stored defaults make the search infeasible until they are dropped`(@TempDir home: Path) {
        val gameData = gameDataServer(smallCatalogue)
        AppSession(home, mapOf("dostuff.gamedata.url" to "http://127.0.0.1:${gameData.address.port}")).use { session ->
            val page = session.viewModel<CalculatorViewModel>()
            page.onAction(CalculatorAction.Synchronize)
            page.state.await { it.isCatalogueReady && it.itemListsLoaded && it.minimums == mapOf(1 to 12, 23 to 6) }
            page.onAction(CalculatorAction.ToggleObjective(10))
            page.onAction(CalculatorAction.Launch)
            page.state.await { it.phase == CalculatorPhase.Infeasible } // no piece brings action or movement points

            page.onAction(CalculatorAction.ToggleMinimum(1))
            page.onAction(CalculatorAction.ToggleMinimum(23))
            page.onAction(CalculatorAction.Launch)
            val proven = page.state.await { it.phase is CalculatorPhase.Proven }.phase as CalculatorPhase.Proven
            // The strength hat and the strength ring twice (a ring outside any set may be worn twice).
            assertEquals(listOf(1, 3, 3), proven.result.build.loadout.equipped.map { it.id }.sorted())
        }
        gameData.stop(0)
    }
}
