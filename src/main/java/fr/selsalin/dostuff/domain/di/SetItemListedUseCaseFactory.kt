/*
 * Gives Koin a definition that builds the item-listing use case around the scope's
 * ItemListsRepository.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.ItemListsRepository
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [SetItemListedUseCase].
 */
public class SetItemListedUseCaseFactory : Function2<Scope, ParametersHolder, SetItemListedUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): SetItemListedUseCase {
        // A new use case is constructed per invocation; get throws if ItemListsRepository is
        // undefined in this scope.
        return SetItemListedUseCase(
            p1.get<ItemListsRepository>(),
        )
    }
}
