/*
 * Koin factory that returns a SaveBuildUseCase backed by the SavedBuildRepository resolved from
 * the invoking scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.SavedBuildRepository
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [SaveBuildUseCase]. */
class SaveBuildUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // Resolution throws if SavedBuildRepository is not registered in this scope or visible from
    // it.
    val repository = factory.get<SavedBuildRepository>()
    return SaveBuildUseCase(repository)
  }
}
