/*
 * Supplies Koin with a GetRecipesForItemsUseCase whose repository argument is the CraftRepository
 * resolved from the scope. Because the class is internal, only this module can reference the
 * factory.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.CraftRepository
import fr.selsalin.dostuff.domain.usecase.craft.GetRecipesForItemsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class GetRecipesForItemsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = GetRecipesForItemsUseCase(repository
      = scope.get<CraftRepository>(CraftRepository::class, null, null))
}
