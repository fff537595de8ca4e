/*
 * Builds the settings screen's view model by resolving each of its use cases and a clock from a
 * Koin scope, then passing them by name to the SettingsViewModel constructor. The class has the
 * two-argument shape, scope and parameters to ViewModel, that a Koin view model definition lambda
 * takes, so an instance can stand in that lambda's place. No state is kept between calls: each
 * invoke resolves the dependencies again and constructs a new view model.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel

import fr.selsalin.dostuff.domain.common.Clock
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
import fr.selsalin.dostuff.presentation.page.settings.SettingsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The first parameter plays the role of the definition lambda's receiver scope, and the second
 * holds whatever parameters the caller supplied.
 */
class SettingsViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Each dependency is fetched with get, using a null qualifier and null parameters, so every
     * lookup takes the unqualified definition of that type. If any of these types has no
     * definition in the scope, Koin throws and no view model is built. The ParametersHolder is
     * never read, so parameters passed at the call site have no effect on the result.
     */
    override fun invoke(
        `$this$viewModel`: Scope,
        it: ParametersHolder,
    ): ViewModel =
        SettingsViewModel(
            observePreferences = `$this$viewModel`.get<ObserveAppPreferencesUseCase>(null, null),
            observeAvailability =
                `$this$viewModel`.get<ObserveEncyclopediaAvailabilityUseCase>(null, null),
            getGameDataStatus = `$this$viewModel`.get<GetGameDataStatusUseCase>(null, null),
            synchronize = `$this$viewModel`.get<SynchronizeEncyclopediaUseCase>(null, null),
            checkForUpdate = `$this$viewModel`.get<CheckForGameDataUpdateUseCase>(null, null),
            getPlatformReport = `$this$viewModel`.get<GetPlatformReportUseCase>(null, null),
            getMachineMemory = `$this$viewModel`.get<GetMachineMemoryUseCase>(null, null),
            setCalculatorDefaults = `$this$viewModel`.get<SetCalculatorDefaultsUseCase>(null, null),
            setWelcomeAcknowledged = `$this$viewModel`.get<SetWelcomeAcknowledgedUseCase>(null, null),
            resetPreferences = `$this$viewModel`.get<ResetAppPreferencesUseCase>(null, null),
            setGameServer = `$this$viewModel`.get<SetGameServerUseCase>(null, null),
            setPriceSync = `$this$viewModel`.get<SetPriceSyncUseCase>(null, null),
            setPriceContribution = `$this$viewModel`.get<SetPriceContributionUseCase>(null, null),
            setUsageStatistics = `$this$viewModel`.get<SetUsageStatisticsUseCase>(null, null),
            setBackgroundService = `$this$viewModel`.get<SetBackgroundServiceUseCase>(null, null),
            observePriceStatus = `$this$viewModel`.get<ObservePriceStatusUseCase>(null, null),
            observeStartupService = `$this$viewModel`.get<ObserveStartupServiceUseCase>(null, null),
            clock = `$this$viewModel`.get<Clock>(null, null),
        )
}
