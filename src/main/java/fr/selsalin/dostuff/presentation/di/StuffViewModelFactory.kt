/*
 * Builds a StuffViewModel in the shape Koin expects for a definition lambda. The factory asks the
 * given scope for each encyclopedia, build, saved-build, asset, figure and pet use case, plus the
 * BuildHandoff, and passes them straight into the constructor. Nothing is cached here, so each
 * invocation resolves the dependencies again and returns a new view model. The parameters holder
 * is never read.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentItemsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.LoadEncyclopediaFacetsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.figure.ComposeFigureLookUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureUseCase
import fr.selsalin.dostuff.domain.usecase.pets.LoadPetProgressionsUseCase
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.page.stuff.StuffViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Because it is a function of a Scope and a ParametersHolder, an instance can be handed to Koin
 * wherever a view model definition lambda is expected.
 */
class StuffViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel {
        // The arguments are positional, so the order of the get calls must match the order of
        // StuffViewModel's constructor parameters. Any type that has no definition in the scope
        // makes Koin's get throw, and the view model is then not created.
        return StuffViewModel(
            scope.get<ObserveEncyclopediaAvailabilityUseCase>(),
            scope.get<SynchronizeEncyclopediaUseCase>(),
            scope.get<SearchEquipmentUseCase>(),
            scope.get<ListCharacteristicsUseCase>(),
            scope.get<ListEffectTemplatesUseCase>(),
            scope.get<ListSetNamesUseCase>(),
            scope.get<LoadEncyclopediaFacetsUseCase>(),
            scope.get<SaveBuildUseCase>(),
            scope.get<DeleteSavedBuildUseCase>(),
            scope.get<ObserveSavedBuildsUseCase>(),
            scope.get<GetEquipmentSetUseCase>(),
            scope.get<GetEquipmentItemsUseCase>(),
            scope.get<BuildHandoff>(),
            scope.get<LoadGameAssetUseCase>(),
            scope.get<ComputeBuildStatsUseCase>(),
            scope.get<LoadFigureCatalogUseCase>(),
            scope.get<LoadPetProgressionsUseCase>(),
            scope.get<ComposeFigureLookUseCase>(),
            scope.get<LoadFigureUseCase>(),
        )
    }
}
