/*
 * Builds the Dommages page view model by looking up fourteen collaborators in a Koin scope and
 * passing them positionally to the DamageViewModel constructor. The class has the shape of a
 * function from scope and parameters to a ViewModel, so an instance can be registered directly as
 * a Koin definition. It keeps no state of its own, and each call produces a fresh view model.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.damage.ComputeDamageUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListCastableSpellsUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListItemSpellsUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListSpellGradesUseCase
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.page.damage.DamageViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires the dependency graph of the Dommages page: every collaborator of
 * [DamageViewModel] is resolved from the scope. The [ParametersHolder] is ignored.
 */
internal class DamageViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Each scope.get resolves by its reified type, one after another from left to right. If any of
     * these types has no definition in the scope, Koin throws and no view model is created. The
     * arguments are positional, so their order has to follow the DamageViewModel constructor.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel =
        DamageViewModel(
            scope.get<ObserveEncyclopediaAvailabilityUseCase>(),
            scope.get<SynchronizeEncyclopediaUseCase>(),
            scope.get<ObserveSavedBuildsUseCase>(),
            scope.get<SearchEquipmentUseCase>(),
            scope.get<GetEquipmentSetUseCase>(),
            scope.get<ListCharacteristicsUseCase>(),
            scope.get<ListEffectTemplatesUseCase>(),
            scope.get<ListCastableSpellsUseCase>(),
            scope.get<ListItemSpellsUseCase>(),
            scope.get<ListSpellGradesUseCase>(),
            scope.get<LoadGameAssetUseCase>(),
            scope.get<ComputeBuildStatsUseCase>(),
            scope.get<ComputeDamageUseCase>(),
            scope.get<BuildHandoff>(),
        )
}
