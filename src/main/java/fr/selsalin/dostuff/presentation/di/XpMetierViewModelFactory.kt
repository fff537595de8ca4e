/*
 * Builds an XpMetierViewModel from nine dependencies resolved out of a Koin scope, in the same
 * function shape as Koin definitions. Unlike the craft profit factory, it passes no
 * DispatcherProvider.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.character.ObserveCharacterStateUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.BuildLevelingPlanUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.GetIngredientPricesUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.LoadJobXpDataUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.presentation.page.jobxp.XpMetierViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The factory is stateless, so a single instance can be reused.
 */
class XpMetierViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    /**
     * The order, with ObserveItemListsUseCase last, must match XpMetierViewModel's constructor. A
     * missing registration makes get throw. params is unused.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = XpMetierViewModel(
        scope.get<LoadJobXpDataUseCase>(),
        scope.get<BuildLevelingPlanUseCase>(),
        scope.get<GetIngredientPricesUseCase>(),
        scope.get<ObserveAppPreferencesUseCase>(),
        scope.get<ObserveCatalogueUpdatesUseCase>(),
        scope.get<ObserveCharacterStateUseCase>(),
        scope.get<SetItemListedUseCase>(),
        scope.get<LoadGameAssetUseCase>(),
        scope.get<ObserveItemListsUseCase>(),
    )
}
