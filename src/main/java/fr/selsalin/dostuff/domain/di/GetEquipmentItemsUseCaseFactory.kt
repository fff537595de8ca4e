/*
 * Builds a GetEquipmentItemsUseCase for Koin from the EncyclopediaRepository found in the calling
 * scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentItemsUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [GetEquipmentItemsUseCase]. */
class GetEquipmentItemsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // GetEquipmentSetUseCaseFactory resolves this same EncyclopediaRepository binding; how that
    // repository is registered decides whether both use cases share one instance.
    val repository = factory.get<EncyclopediaRepository>()
    return GetEquipmentItemsUseCase(repository)
  }
}
