/*
 * Koin definition that produces a GetCraftResourcesUseCase backed by the CraftRepository resolved
 * from the invoking scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.CraftRepository
import fr.selsalin.dostuff.domain.usecase.craft.GetCraftResourcesUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class GetCraftResourcesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // The lookup runs when invoke is called, so CraftRepository only has to be registered before
    // this use case is first requested.
    val repository = factory.get<CraftRepository>()
    return GetCraftResourcesUseCase(repository)
  }
}
