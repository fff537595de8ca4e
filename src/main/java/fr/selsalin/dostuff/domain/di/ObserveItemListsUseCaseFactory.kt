/*
 * Gives Koin a definition that builds the item-list observing use case from the scope's
 * ItemListsRepository.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.ItemListsRepository
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [ObserveItemListsUseCase].
 */
public class ObserveItemListsUseCaseFactory : Function2<Scope, ParametersHolder, ObserveItemListsUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): ObserveItemListsUseCase {
        // Every call creates a new use case; the repository instance depends on how its own
        // definition is registered.
        return ObserveItemListsUseCase(
            p1.get<ItemListsRepository>(),
        )
    }
}
