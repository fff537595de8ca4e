/*
 * Builds the Jets & Pets page view model by looking up ten collaborators in a Koin scope and
 * passing them positionally to the JetsViewModel constructor. It has the same function shape as
 * the other page factories, so an instance can be registered directly as a Koin definition and
 * yields a new view model on every call.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeRollGapsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.pets.LoadPetProgressionsUseCase
import fr.selsalin.dostuff.presentation.page.jets.JetsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires the dependency graph of the Jets & Pets page: every collaborator of
 * [JetsViewModel] is resolved from the scope. The [ParametersHolder] is ignored.
 */
internal class JetsViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The lookups run left to right by reified type. Any type that is not registered in the scope
     * makes Koin throw before JetsViewModel is built. The argument order must follow its
     * constructor's parameter order.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel =
        JetsViewModel(
            scope.get<ObserveEncyclopediaAvailabilityUseCase>(),
            scope.get<SynchronizeEncyclopediaUseCase>(),
            scope.get<ObserveSavedBuildsUseCase>(),
            scope.get<SearchEquipmentUseCase>(),
            scope.get<ListCharacteristicsUseCase>(),
            scope.get<ListEffectTemplatesUseCase>(),
            scope.get<ListSetNamesUseCase>(),
            scope.get<LoadGameAssetUseCase>(),
            scope.get<LoadPetProgressionsUseCase>(),
            scope.get<ComputeRollGapsUseCase>(),
        )
}
