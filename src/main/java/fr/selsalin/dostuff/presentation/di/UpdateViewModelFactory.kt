/*
 * Builds an UpdateViewModel for Koin by resolving the five app-update use cases from the given
 * scope: observe, check, download, install and dismiss. The parameters holder is ignored, and each
 * call returns a new instance.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.domain.usecase.about.CheckAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.DismissAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.DownloadAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.InstallAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.ObserveAppUpdateUseCase
import fr.selsalin.dostuff.presentation.update.UpdateViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class UpdateViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel {
        // The get calls follow the order of UpdateViewModel's constructor parameters. A type
        // missing from the scope makes get throw.
        return UpdateViewModel(
            scope.get<ObserveAppUpdateUseCase>(),
            scope.get<CheckAppUpdateUseCase>(),
            scope.get<DownloadAppUpdateUseCase>(),
            scope.get<InstallAppUpdateUseCase>(),
            scope.get<DismissAppUpdateUseCase>(),
        )
    }
}
