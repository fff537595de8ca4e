/*
 * Gives Koin a definition that builds ListResourceTypesUseCase around an EncyclopediaRepository
 * looked up in the scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListResourceTypesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class ListResourceTypesUseCaseFactory : Function2<Scope, ParametersHolder, ListResourceTypesUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): ListResourceTypesUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered, so no use case gets built.
    val repository: EncyclopediaRepository = factory.get<EncyclopediaRepository>(null, null)
    return ListResourceTypesUseCase(repository)
  }
}
