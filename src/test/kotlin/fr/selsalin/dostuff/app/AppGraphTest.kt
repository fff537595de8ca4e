/*
 * Starts the program's Koin graph with an AppDirectories rooted in a temporary home, then asks it
 * for each listed page view model and background use case. A definition that is missing or fails
 * to build makes `get` throw, which fails the test. Main and the Koin context are both global, so
 * the `finally` block puts both back for the tests that follow.
 */
package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.app.di.appModule
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.domain.usecase.about.CheckAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.analytics.RunClientHeartbeatUseCase
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceContributionUseCase
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceSyncUseCase
import fr.selsalin.dostuff.presentation.page.builds.BuildsViewModel
import fr.selsalin.dostuff.presentation.page.calculator.CalculatorViewModel
import fr.selsalin.dostuff.presentation.page.craft.CraftViewModel
import fr.selsalin.dostuff.presentation.page.craftprofit.CraftProfitViewModel
import fr.selsalin.dostuff.presentation.page.damage.DamageViewModel
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaViewModel
import fr.selsalin.dostuff.presentation.page.home.HomeViewModel
import fr.selsalin.dostuff.presentation.page.jets.JetsViewModel
import fr.selsalin.dostuff.presentation.page.jobxp.XpMetierViewModel
import fr.selsalin.dostuff.presentation.page.settings.SettingsViewModel
import fr.selsalin.dostuff.presentation.page.stuff.StuffViewModel
import fr.selsalin.dostuff.presentation.update.UpdateViewModel
import fr.selsalin.dostuff.presentation.welcome.WelcomeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertNotNull

/** The program's own Koin graph builds every page's view model and every background use case. */
@OptIn(ExperimentalCoroutinesApi::class)
class AppGraphTest {

    @Test
    fun `the app module resolves every view model and background use case`(@TempDir home: Path) {
        // The view models' coroutines are queued on a dispatcher that never runs them, so nothing
        // is fetched or written while the graph is built.
        Dispatchers.setMain(StandardTestDispatcher())
        // The extra module supplies the AppDirectories rooted in the temporary home, so anything
        // the graph creates on disk stays under it.
        val koin = startKoin {
            modules(appModule, module { single<AppDirectories> { TestDirectories(home).directories } })
        }.koin
        try {
            // `get` is called with each KClass. The simple name is the failure message, so a
            // failing run names the type that could not be built.
            listOf(
                HomeViewModel::class, EncyclopediaViewModel::class, StuffViewModel::class,
                CalculatorViewModel::class, BuildsViewModel::class, DamageViewModel::class,
                JetsViewModel::class, CraftViewModel::class, CraftProfitViewModel::class,
                XpMetierViewModel::class, SettingsViewModel::class, UpdateViewModel::class,
                WelcomeViewModel::class, RunClientHeartbeatUseCase::class, RunPriceSyncUseCase::class,
                RunPriceContributionUseCase::class, CheckAppUpdateUseCase::class,
            ).forEach { type -> assertNotNull(koin.get<Any>(type), type.simpleName) }
        } finally {
            // `startKoin` registers one global context, and a second start in the same JVM throws
            // while it is open. Each test that starts Koin must therefore stop it, even when an
            // assertion fails.
            stopKoin()
            Dispatchers.resetMain()
        }
    }
}
