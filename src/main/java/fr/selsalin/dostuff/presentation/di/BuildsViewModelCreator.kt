/*
 * Supplies a factory for the builds screen view model in the shape Koin expects for a definition.
 * An instance is a two-argument function from a Koin scope and a parameter holder to a ViewModel,
 * so it can be registered wherever Koin takes a lambda that builds the object from its scope.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel

import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ExportBuildToDofusBookUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.figure.ComposeFigureLookUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureUseCase
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.page.builds.BuildsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds the builds screen view model by pulling each dependency from the
 * Koin scope.
 */
class BuildsViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Constructs a fresh BuildsViewModel on each call, resolving the thirteen dependencies from
     * the given scope by type alone, with no qualifier, in the order written. The parameters
     * holder is never read, so values passed when the view model is requested do not reach it. If
     * any of these types has no definition visible from the scope, Koin's get throws and no view
     * model is built. Named arguments tie each dependency to its constructor parameter, so
     * reordering these lines does not change the wiring.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ViewModel =
        BuildsViewModel(
            observeSavedBuilds = scope.get<ObserveSavedBuildsUseCase>(),
            deleteSavedBuild = scope.get<DeleteSavedBuildUseCase>(),
            saveBuild = scope.get<SaveBuildUseCase>(),
            searchEquipment = scope.get<SearchEquipmentUseCase>(),
            loadAsset = scope.get<LoadGameAssetUseCase>(),
            listCharacteristics = scope.get<ListCharacteristicsUseCase>(),
            listEffectTemplates = scope.get<ListEffectTemplatesUseCase>(),
            listSetNames = scope.get<ListSetNamesUseCase>(),
            loadFigureCatalog = scope.get<LoadFigureCatalogUseCase>(),
            composeFigureLook = scope.get<ComposeFigureLookUseCase>(),
            loadFigure = scope.get<LoadFigureUseCase>(),
            exportToDofusBook = scope.get<ExportBuildToDofusBookUseCase>(),
            handoff = scope.get<BuildHandoff>(),
        )
}
