/*
 * Creates a ListCastableSpellsUseCase for Koin and passes it the SpellRepository obtained from the
 * scope on each call.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.SpellRepository
import fr.selsalin.dostuff.domain.usecase.spell.ListCastableSpellsUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [ListCastableSpellsUseCase]. */
class ListCastableSpellsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // This throws if SpellRepository cannot be resolved, and the two other spell use case
    // factories that rely on it fail too.
    val repository = factory.get<SpellRepository>()
    return ListCastableSpellsUseCase(repository)
  }
}
