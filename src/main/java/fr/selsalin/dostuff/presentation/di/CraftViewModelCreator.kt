/*
 * Hands the craft screen's view model to Koin through a plain class rather than a lambda. As a
 * Function2 from a scope and a parameter holder to a ViewModel, an instance fits the signature
 * Koin uses for definitions. Its work is wiring: use cases for saved builds, equipment search,
 * recipes, craft plans and their pricing, preferences, catalogue updates and item lists are
 * fetched from the scope and passed to CraftViewModel by name.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel

import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.ComputeCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.craft.GetCraftResourcesUseCase
import fr.selsalin.dostuff.domain.usecase.craft.GetRecipesForItemsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.ListCraftJobsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.PriceCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.prices.GetItemPricesUseCase
import fr.selsalin.dostuff.presentation.page.craft.CraftViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds the craft screen view model by pulling each use case from the Koin scope.
 */
class CraftViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Each call constructs a new CraftViewModel and resolves all fourteen use cases by type from
     * the supplied scope, in the order listed. Nothing is taken from the parameters holder, so any
     * arguments given when the view model is requested are dropped here. A missing definition for
     * any of these types makes Koin's get throw before the view model exists. Whether two calls
     * share the same use case instances depends on how those types are declared in the module, not
     * on this creator.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ViewModel =
        CraftViewModel(
            observeSavedBuilds = scope.get<ObserveSavedBuildsUseCase>(),
            observeAvailability = scope.get<ObserveEncyclopediaAvailabilityUseCase>(),
            searchEquipment = scope.get<SearchEquipmentUseCase>(),
            getRecipes = scope.get<GetRecipesForItemsUseCase>(),
            listCraftJobs = scope.get<ListCraftJobsUseCase>(),
            getCraftResources = scope.get<GetCraftResourcesUseCase>(),
            computeCraftPlan = scope.get<ComputeCraftPlanUseCase>(),
            loadAsset = scope.get<LoadGameAssetUseCase>(),
            getPrices = scope.get<GetItemPricesUseCase>(),
            pricePlan = scope.get<PriceCraftPlanUseCase>(),
            observePreferences = scope.get<ObserveAppPreferencesUseCase>(),
            observeUpdates = scope.get<ObserveCatalogueUpdatesUseCase>(),
            observeLists = scope.get<ObserveItemListsUseCase>(),
            setListed = scope.get<SetItemListedUseCase>(),
        )
}
