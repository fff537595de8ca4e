/*
 * Turns settings-screen actions into use-case calls and folds their results into a single
 * SettingsUiState held by the MVI base class. The first Shown action starts collectors for
 * preferences, startup service, encyclopedia availability and price status, plus a one-off
 * platform and memory read, and merges each emission into state with copy. Preference setters are
 * launched without writing state themselves, so their effect can only appear through the streams.
 * Synchronization and the update check share the isBusy guard, raise their progress flag before
 * launching, and re-read game-data status when done.
 */
package fr.selsalin.dostuff.presentation.page.settings

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.usecase.about.GetMachineMemoryUseCase
import fr.selsalin.dostuff.domain.usecase.about.GetPlatformReportUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.gamedata.CheckForGameDataUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.gamedata.GetGameDataStatusUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ResetAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetCalculatorDefaultsUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetUsageStatisticsUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetWelcomeAcknowledgedUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObservePriceStatusUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObserveStartupServiceUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetBackgroundServiceUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetGameServerUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetPriceContributionUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetPriceSyncUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

/**
 * The Settings hub — reads the preferences, encyclopedia availability and game-data status, and
 * runs encyclopedia synchronization and the update check.
 */
class SettingsViewModel(
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val observeAvailability: ObserveEncyclopediaAvailabilityUseCase,
    private val getGameDataStatus: GetGameDataStatusUseCase,
    private val synchronize: SynchronizeEncyclopediaUseCase,
    private val checkForUpdate: CheckForGameDataUpdateUseCase,
    private val getPlatformReport: GetPlatformReportUseCase,
    private val getMachineMemory: GetMachineMemoryUseCase,
    private val setCalculatorDefaults: SetCalculatorDefaultsUseCase,
    private val setWelcomeAcknowledged: SetWelcomeAcknowledgedUseCase,
    private val resetPreferences: ResetAppPreferencesUseCase,
    private val setGameServer: SetGameServerUseCase,
    private val setPriceSync: SetPriceSyncUseCase,
    private val setPriceContribution: SetPriceContributionUseCase,
    private val setUsageStatistics: SetUsageStatisticsUseCase,
    private val setBackgroundService: SetBackgroundServiceUseCase,
    private val observePriceStatus: ObservePriceStatusUseCase,
    private val observeStartupService: ObserveStartupServiceUseCase,
    private val clock: Clock,
) : MviViewModel<SettingsUiState, SettingsAction>(SettingsUiState()) {

    /**
     * Guards start so repeated Shown actions cannot launch duplicate collectors; nothing here
     * resets it, so the collectors run for the lifetime of viewModelScope.
     */
    private var started = false

    override fun onAction(action: SettingsAction) {
        when (action) {
            SettingsAction.Shown -> start()
            is SettingsAction.SelectFamily -> updateState { it.copy(family = action.family) }
            is SettingsAction.SetCalculatorDefaults -> viewModelScope.launch { setCalculatorDefaults(action.defaults) }
            SettingsAction.Synchronize -> runSynchronization()
            SettingsAction.CheckForUpdate -> runCheck()
            // Replaying the welcome only writes false to the acknowledgement flag; the preferences
            // collector in start does not copy that flag into state.
            SettingsAction.ReplayWelcome -> viewModelScope.launch { setWelcomeAcknowledged(false) }
            // No state is changed here; any reset values show up only if the preferences stream
            // emits them.
            SettingsAction.ResetPreferences -> viewModelScope.launch { resetPreferences() }
            is SettingsAction.SetGameServer -> viewModelScope.launch { setGameServer(action.server) }
            is SettingsAction.SetPriceSync -> viewModelScope.launch { setPriceSync(action.enabled) }
            is SettingsAction.SetPriceContribution ->
                viewModelScope.launch { setPriceContribution(action.enabled) }
            is SettingsAction.SetUsageStatistics ->
                viewModelScope.launch { setUsageStatistics(action.enabled) }
            is SettingsAction.SetBackgroundService -> changeBackgroundService(action.enabled)
        }
    }

    // The notice is cleared before each change and set again only when the change fails.
    private fun changeBackgroundService(enabled: Boolean) {
        // Clearing synchronously, before the coroutine runs, removes an earlier failure notice at
        // once rather than after the change completes.
        updateState { it.copy(backgroundServiceNotice = null) }
        viewModelScope.launch {
            val notice =
                when (val result = setBackgroundService(enabled)) {
                    is Outcome.Success -> null
                    is Outcome.Failure -> SettingsLabels.backgroundServiceNotice(result.error)
                }
            // If two toggles overlap, whichever coroutine finishes last decides the notice.
            updateState { it.copy(backgroundServiceNotice = notice) }
        }
    }

    private fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            // isReady only becomes true on a preferences emission, so if the stream never emits it
            // keeps the value SettingsUiState() gives it.
            observePreferences().collect { preferences ->
                val now = clock.nowEpochMilli()
                updateState {
                    it.copy(
                        isReady = true,
                        calculator = preferences.calculator,
                        gameServer = preferences.gameServer,
                        priceSync = preferences.priceSync,
                        priceContribution = preferences.priceContribution,
                        backgroundService = preferences.backgroundService,
                        usageStatistics = preferences.usageStatistics,
                        nowEpochMilli = now,
                    )
                }
            }
        }
        viewModelScope.launch {
            observeStartupService().collect { startup ->
                updateState { it.copy(startupService = startup) }
            }
        }
        viewModelScope.launch {
            // readGameData suspends inside collect, so the next availability value is not handled
            // until the status read finishes.
            observeAvailability().collect { availability ->
                updateState { it.copy(availability = availability) }
                // Refresh the game-data status on every availability change.
                readGameData()
            }
        }
        viewModelScope.launch {
            observePriceStatus().collect { status ->
                val now = clock.nowEpochMilli()
                // nowEpochMilli is stamped on every price-status emission, as it is on every
                // preferences emission.
                updateState { it.copy(priceStatus = status, nowEpochMilli = now) }
            }
        }
        viewModelScope.launch {
            // The report and memory reads run one after the other in one coroutine; a failed
            // report only skips the platform update, and memory is still read. Failures leave the
            // fields unchanged and show no error.
            getPlatformReport()
                .getOrNull()
                ?.let { report ->
                    val windows = report.operatingSystem.startsWith("Windows", ignoreCase = true)
                    // The prefix test ignores case, so "windows 11" gives true and "Linux" gives
                    // false.
                    updateState { it.copy(platform = report, isWindows = windows) }
                }
            getMachineMemory()
                .getOrNull()
                ?.let { memory -> updateState { it.copy(machineMemory = memory) } }
        }
    }

    private fun runSynchronization() {
        // isSynchronizing is set before launching, not inside the coroutine, so the busy check on
        // a following action sees it immediately.
        if (currentState.isBusy) return
        // syncOutcome is cleared so the previous result is not shown during the new run.
        updateState { it.copy(isSynchronizing = true, syncOutcome = null) }
        viewModelScope.launch {
            val notice =
                when (val result = synchronize()) {
                    is Outcome.Success -> SettingsLabels.syncSucceeded(result.value)
                    is Outcome.Failure -> SettingsLabels.syncFailed()
                }
            // The progress flag drops before the game-data read, so a new synchronization or check
            // can start while that read is still pending.
            updateState { it.copy(isSynchronizing = false, syncOutcome = notice) }
            // Game-data status is re-read after both success and failure.
            readGameData()
        }
    }

    private fun runCheck() {
        // Skipped while a synchronization holds isBusy; the check shows its own progress through
        // isChecking, which isBusy also covers.
        if (currentState.isBusy) return
        // checkOutcome is cleared so a previous failure notice disappears while the new check
        // runs.
        updateState { it.copy(isChecking = true, checkOutcome = null) }
        viewModelScope.launch {
            val notice =
                when (val result = checkForUpdate()) {
                    is Outcome.Success -> null
                    is Outcome.Failure -> SettingsLabels.checkFailed()
                }
            // A successful check leaves checkOutcome null and its result value is discarded here,
            // so only failures produce a notice.
            updateState { it.copy(isChecking = false, checkOutcome = notice) }
            // Refresh the game-data status after the check.
            readGameData()
        }
    }

    /**
     * Called from the availability collector and after each synchronization and check; it suspends
     * the caller until the status read returns.
     */
    private suspend fun readGameData() {
        // When the read fails, the previous gameData stays in state and no error is surfaced.
        getGameDataStatus().getOrNull()?.let { status -> updateState { it.copy(gameData = status) } }
    }
}
