/*
 * Builds a ListSpellGradesUseCase for Koin and injects the SpellRepository resolved from the
 * calling scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.SpellRepository
import fr.selsalin.dostuff.domain.usecase.spell.ListSpellGradesUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [ListSpellGradesUseCase] */
class ListSpellGradesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * The parameter named factory is the Koin Scope that resolves dependencies, not another factory
   * object.
   */
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    val repository = factory.get<SpellRepository>()
    return ListSpellGradesUseCase(repository)
  }
}
