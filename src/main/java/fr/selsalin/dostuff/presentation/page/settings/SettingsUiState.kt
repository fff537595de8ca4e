package fr.selsalin.dostuff.presentation.page.settings

import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.GameDataStatus
import fr.selsalin.dostuff.domain.model.MachineMemory
import fr.selsalin.dostuff.domain.model.PlatformReport
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceStatus
import fr.selsalin.dostuff.domain.model.prices.PriceSyncState
import fr.selsalin.dostuff.domain.model.prices.StartupServiceStatus
import fr.selsalin.dostuff.presentation.mvi.UiState

/** Everything the settings page renders. */
data class SettingsUiState(
    val isReady: Boolean = false,
    val family: SettingsFamily = SettingsFamily.GAME_DATA,
    val calculator: CalculatorDefaults = CalculatorDefaults.default,
    val availability: EncyclopediaAvailability = EncyclopediaAvailability.Absent,
    val gameData: GameDataStatus? = null,
    val platform: PlatformReport? = null,
    val machineMemory: MachineMemory? = null,
    val isSynchronizing: Boolean = false,
    val isChecking: Boolean = false,
    /** The outcome of the last sync, if any. */
    val syncOutcome: String? = null,
    /** The outcome of the last check, if any. */
    val checkOutcome: String? = null,
    /** The selected game server, if any. */
    val gameServer: GameServer? = null,
    /** The two prices options. */
    val priceSync: Boolean = false,
    val priceContribution: Boolean = false,
    /** Whether the background service is enabled. */
    val backgroundService: Boolean = true,
    /** Whether usage statistics are enabled. */
    val usageStatistics: Boolean = true,
    /** A notice about the background service, if any. */
    val backgroundServiceNotice: String? = null,
    /** Whether the app runs on Windows. */
    val isWindows: Boolean = false,
    /** The startup service status, if known. */
    val startupService: StartupServiceStatus? = null,
    /** The effective state of the prices options. */
    val priceStatus: PriceStatus = PriceStatus(PriceSyncState.Off, CaptureState.Off),
    /** The current time, in epoch milliseconds. */
    val nowEpochMilli: Long = 0,
) : UiState {

    /**
     * Only the Ready availability counts. Every other value, including the default Absent, reads
     * as no catalogue, so a freshly built state starts without one.
     */
    val hasCatalogue: Boolean get() = availability is EncyclopediaAvailability.Ready

    /**
     * True while a sync or a check runs, and either flag alone is enough. Both flags default to
     * false, so a fresh state is never busy until one of them is set.
     */
    val isBusy: Boolean get() = isSynchronizing || isChecking

    /** Whether either prices option is on. */
    val isPriceOptionOn: Boolean get() = priceSync || priceContribution
}
