/*
 * Follows the welcome overlay across two sessions on one home directory. On first run the overlay
 * is visible, and Acknowledge hides it. The next session must read welcomeAcknowledged as true
 * from the stored preferences. A ReplayWelcome action sent to the Settings page must then make the
 * welcome page visible again.
 */
package fr.selsalin.dostuff.presentation

import fr.selsalin.dostuff.AppSession
import fr.selsalin.dostuff.await
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.presentation.page.settings.SettingsAction
import fr.selsalin.dostuff.presentation.page.settings.SettingsViewModel
import fr.selsalin.dostuff.presentation.welcome.WelcomeAction
import fr.selsalin.dostuff.presentation.welcome.WelcomeViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertTrue

/** J3: the welcome overlay shows on first run, stays dismissed once acknowledged, and Settings replays it. */
class WelcomeViewModelTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `an acknowledged welcome is remembered by the next session and Settings replays it`() {
        AppSession(home).use { session ->
            val welcome = session.viewModel<WelcomeViewModel>()
            // A fresh temporary directory has no stored preferences, so this wait covers the
            // first-run case.
            welcome.state.await { it.isVisible } // first run
            welcome.onAction(WelcomeAction.Acknowledge)
            welcome.state.await { !it.isVisible }
        }
        AppSession(home).use { session ->
            assertTrue(runBlocking { session.koin.get<ObserveAppPreferencesUseCase>()().first() }.welcomeAcknowledged)
            val welcome = session.viewModel<WelcomeViewModel>()
            val settings = session.viewModel<SettingsViewModel>()
            settings.onAction(SettingsAction.ReplayWelcome)
            // The action goes to the Settings page but is observed on the welcome page, so the
            // replay must reach it through the session.
            welcome.state.await { it.isVisible }
        }
    }
}
