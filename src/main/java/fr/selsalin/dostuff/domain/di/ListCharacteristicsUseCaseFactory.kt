/*
 * Gives Koin a definition that builds ListCharacteristicsUseCase around an EncyclopediaRepository
 * looked up in the scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class ListCharacteristicsUseCaseFactory : Function2<Scope, ParametersHolder, ListCharacteristicsUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): ListCharacteristicsUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered, so no use case gets built.
    val repository: EncyclopediaRepository = factory.get<EncyclopediaRepository>(null, null)
    return ListCharacteristicsUseCase(repository)
  }
}
