/*
 * Supplies Koin with an ObserveSavedBuildsUseCase tied to the SavedBuildRepository from the
 * invoking scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.SavedBuildRepository
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [ObserveSavedBuildsUseCase]. */
class ObserveSavedBuildsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // The save and delete build factories resolve this same SavedBuildRepository binding, so all
    // three use cases depend on that one registration.
    val repository = factory.get<SavedBuildRepository>()
    return ObserveSavedBuildsUseCase(repository)
  }
}
