/*
 * Gives Koin a definition that builds ListSetNamesUseCase around an EncyclopediaRepository looked
 * up in the scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class ListSetNamesUseCaseFactory : Function2<Scope, ParametersHolder, ListSetNamesUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): ListSetNamesUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered, so nothing gets built.
    val repository: EncyclopediaRepository = factory.get<EncyclopediaRepository>(null, null)
    return ListSetNamesUseCase(repository)
  }
}
