/*
 * Gives Koin a definition that builds ListAppearanceTypesUseCase around an EncyclopediaRepository
 * looked up in the scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListAppearanceTypesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class ListAppearanceTypesUseCaseFactory : Function2<Scope, ParametersHolder, ListAppearanceTypesUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): ListAppearanceTypesUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered, so no use case gets built.
    val repository: EncyclopediaRepository = factory.get<EncyclopediaRepository>(null, null)
    return ListAppearanceTypesUseCase(repository)
  }
}
