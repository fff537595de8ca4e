/*
 * Supplies Koin with a DeleteSavedBuildUseCase wired to the SavedBuildRepository resolved from the
 * calling scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.SavedBuildRepository
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [DeleteSavedBuildUseCase]. */
class DeleteSavedBuildUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // Koin throws here if no SavedBuildRepository definition can be reached from this scope, so
    // that binding must be declared.
    val repository = factory.get<SavedBuildRepository>()
    return DeleteSavedBuildUseCase(repository)
  }
}
