/*
 * Builds a WelcomeViewModel for Koin from the given scope. It resolves the preference and
 * welcome-acknowledgement use cases, game asset loading, app info and license notices, and the
 * startup and background service use cases. Any parameters are ignored, and a new view model is
 * returned on each call.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.domain.usecase.about.GetAppInfoUseCase
import fr.selsalin.dostuff.domain.usecase.about.ListLicenseNoticesUseCase
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetWelcomeAcknowledgedUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObserveStartupServiceUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetBackgroundServiceUseCase
import fr.selsalin.dostuff.presentation.welcome.WelcomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class WelcomeViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel {
        // The arguments are passed by position, so this sequence must follow WelcomeViewModel's
        // constructor. Koin's get throws if any of the seven types cannot be resolved in the
        // scope.
        return WelcomeViewModel(
            scope.get<ObserveAppPreferencesUseCase>(),
            scope.get<SetWelcomeAcknowledgedUseCase>(),
            scope.get<LoadGameAssetUseCase>(),
            scope.get<GetAppInfoUseCase>(),
            scope.get<ListLicenseNoticesUseCase>(),
            scope.get<ObserveStartupServiceUseCase>(),
            scope.get<SetBackgroundServiceUseCase>(),
        )
    }
}
