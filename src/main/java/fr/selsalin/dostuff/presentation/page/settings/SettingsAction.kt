package fr.selsalin.dostuff.presentation.page.settings

import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.presentation.mvi.UiAction

/**
 * Actions originating from the settings page.
 */
sealed interface SettingsAction : UiAction {
    /** The settings page was displayed. */
    data object Shown : SettingsAction

    /** Switch the visible settings family. */
    data class SelectFamily(val family: SettingsFamily) : SettingsAction

    /** Set the calculator's default selections. */
    data class SetCalculatorDefaults(val defaults: CalculatorDefaults) : SettingsAction

    /** Synchronize local game data. */
    data object Synchronize : SettingsAction
    /** Check for a newer application release. */
    data object CheckForUpdate : SettingsAction
    /** Reopen the welcome guide. */
    data object ReplayWelcome : SettingsAction
    /** Enable or disable price synchronization. */
    data class SetPriceSync(val enabled: Boolean) : SettingsAction
    /** Enable or disable price contribution. */
    data class SetPriceContribution(val enabled: Boolean) : SettingsAction
    /** Enable or disable usage statistics. */
    data class SetUsageStatistics(val enabled: Boolean) : SettingsAction
    /** Enable or disable the background service. */
    data class SetBackgroundService(val enabled: Boolean) : SettingsAction
    /** Select the game server. */
    data class SetGameServer(val server: GameServer) : SettingsAction
    /** Reset the preferences. */
    data object ResetPreferences : SettingsAction
}
