/*
 * Drives the Settings page across two sessions that share one home directory. The first session
 * turns off usage statistics and picks the IMAGIRO server. The second session checks that both
 * values were read back, then resets preferences and compares the result with
 * AppPreferences.default.
 */
package fr.selsalin.dostuff.presentation

import fr.selsalin.dostuff.AppSession
import fr.selsalin.dostuff.await
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.presentation.page.settings.SettingsAction
import fr.selsalin.dostuff.presentation.page.settings.SettingsViewModel
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test

/** J4: a Settings switch and the server choice persist into the next session; reset restores the defaults. */
class SettingsViewModelTest {
    /**
     * One temporary directory per test is shared by both sessions, so the second session reads
     * what the first one wrote.
     */
    @TempDir
    lateinit var home: Path

    @Test
    fun `switches persist across sessions and reset brings the defaults back`() {
        AppSession(home).use { session ->
            val settings = session.viewModel<SettingsViewModel>()
            settings.onAction(SettingsAction.Shown)
            // With nothing stored yet, the page must come up ready with usage statistics on. Only
            // then are the two changes sent.
            settings.state.await { it.isReady && it.usageStatistics }
            settings.onAction(SettingsAction.SetUsageStatistics(false))
            settings.onAction(SettingsAction.SetGameServer(GameServer.IMAGIRO))
            // Both changes are checked in one predicate, which passes only once the second action
            // has also landed.
            settings.state.await { !it.usageStatistics && it.gameServer == GameServer.IMAGIRO }
        }
        AppSession(home).use { session ->
            val settings = session.viewModel<SettingsViewModel>()
            settings.onAction(SettingsAction.Shown)
            // isReady is awaited together with the values, so the check runs on loaded preferences
            // and not on an initial state.
            settings.state.await { it.isReady && !it.usageStatistics && it.gameServer == GameServer.IMAGIRO }
            settings.onAction(SettingsAction.ResetPreferences)
            val defaults = AppPreferences.default
            // Only these four fields are compared with the defaults. Any other preference, such as
            // the welcome flag, is not checked here.
            settings.state.await {
                it.usageStatistics == defaults.usageStatistics && it.gameServer == defaults.gameServer &&
                    it.priceSync == defaults.priceSync && it.calculator == defaults.calculator
            }
        }
    }
}
