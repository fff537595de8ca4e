/*
 * Gives Koin a definition that builds the list-clearing use case around the ItemListsRepository
 * found in the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.ItemListsRepository
import fr.selsalin.dostuff.domain.usecase.itemlists.ClearItemListUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [ClearItemListUseCase].
 */
public class ClearItemListUseCaseFactory : Function2<Scope, ParametersHolder, ClearItemListUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): ClearItemListUseCase {
        // Each invocation constructs a new use case; resolution fails if ItemListsRepository is
        // not registered.
        return ClearItemListUseCase(
            p1.get<ItemListsRepository>(),
        )
    }
}
