/*
 * Koin factory that returns a ListItemSpellsUseCase backed by the SpellRepository resolved from
 * the invoking scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.SpellRepository
import fr.selsalin.dostuff.domain.usecase.spell.ListItemSpellsUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [ListItemSpellsUseCase]. */
class ListItemSpellsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    val repository = factory.get<SpellRepository>()
    // The Any return type lets this class be used where Koin expects a definition function that
    // takes a Scope and parameters.
    return ListItemSpellsUseCase(repository)
  }
}
