/*
 * Builds a ComputeDamageUseCase for Koin; it takes nothing from the scope because the use case
 * constructor has no arguments.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.damage.ComputeDamageUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ComputeDamageUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // Every invoke returns a new instance.
    return ComputeDamageUseCase()
  }
}
