package fr.selsalin.dostuff.domain.model

import fr.selsalin.dostuff.domain.model.prices.GameServer

/**
 * Every user-tunable appearance + behaviour value, in one record.
 *
 * **Semantics:**
 *  - [gameServer] — `null` until one is chosen.
 *  - [priceSync] — opt-in, default off.
 *  - [priceContribution] — on by default.
 *  - [backgroundService] — on by default.
 *  - [startWithWindows] — on by default.
 *  - [usageStatistics] — on by default.
 *  - [welcomeAcknowledged] — the welcome note was read.
 */
data class AppPreferences(
    val themeMode: ThemeMode,
    val accentColor: AccentColor,
    val titleBarMode: TitleBarMode,
    val calculator: CalculatorDefaults,
    val welcomeAcknowledged: Boolean,
    val gameServer: GameServer? = null,
    val priceSync: Boolean = false,
    val priceContribution: Boolean = true,
    val backgroundService: Boolean = true,
    val startWithWindows: Boolean = true,
    val usageStatistics: Boolean = true,
) {
    companion object {
        /**
         * Fields left out take their constructor defaults: no game server, price sync off, and
         * contribution, background service, Windows start-up and usage statistics on. The welcome
         * note starts unread, and calculator values come from CalculatorDefaults.default.
         */
        val default = AppPreferences(
            themeMode = ThemeMode.DARK,
            accentColor = AccentColor.BLUE,
            titleBarMode = TitleBarMode.AUTO,
            calculator = CalculatorDefaults.default,
            welcomeAcknowledged = false,
        )
    }
}
