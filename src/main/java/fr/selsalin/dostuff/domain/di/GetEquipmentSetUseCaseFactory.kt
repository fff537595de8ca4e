/*
 * Supplies Koin with a GetEquipmentSetUseCase built around the EncyclopediaRepository resolved
 * from the invoking scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [GetEquipmentSetUseCase] */
class GetEquipmentSetUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    val repository = factory.get<EncyclopediaRepository>()
    // Every invoke returns a separate use case object, even when the repository passed in is
    // shared.
    return GetEquipmentSetUseCase(repository)
  }
}
