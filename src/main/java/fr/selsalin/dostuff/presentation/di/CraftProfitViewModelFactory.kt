/*
 * Builds a CraftProfitViewModel by pulling its use cases and DispatcherProvider from a Koin scope.
 * Its function type matches Koin's (Scope, ParametersHolder) definition shape, and each call
 * creates a new view model.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.character.ObserveCharacterStateUseCase
import fr.selsalin.dostuff.domain.usecase.craftprofit.CompareCraftsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.GetIngredientPricesUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.LoadJobXpDataUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.presentation.page.craftprofit.CraftProfitViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The factory holds no state, so one instance can serve every creation.
 */
class CraftProfitViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Arguments are positional and must follow CraftProfitViewModel's constructor order. Each get
     * throws if its type is not registered in the scope. params is never read, so injection-time
     * parameters are ignored.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = CraftProfitViewModel(
        scope.get<LoadJobXpDataUseCase>(),
        scope.get<CompareCraftsUseCase>(),
        scope.get<GetIngredientPricesUseCase>(),
        scope.get<ObserveAppPreferencesUseCase>(),
        scope.get<ObserveCatalogueUpdatesUseCase>(),
        scope.get<ObserveCharacterStateUseCase>(),
        scope.get<ObserveItemListsUseCase>(),
        scope.get<SetItemListedUseCase>(),
        scope.get<LoadGameAssetUseCase>(),
        scope.get<DispatcherProvider>(),
    )
}
