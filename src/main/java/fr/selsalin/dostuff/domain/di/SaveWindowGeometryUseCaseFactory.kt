/*
 * Builds a SaveWindowGeometryUseCase on each invocation, injecting the WindowGeometryRepository
 * resolved from the given Koin scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.WindowGeometryRepository
import fr.selsalin.dostuff.domain.usecase.window.SaveWindowGeometryUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [SaveWindowGeometryUseCase]. */
class SaveWindowGeometryUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Here the holder is named parameters. The named argument parameters = null still refers to
     * scope.get's own argument, so nothing is forwarded.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parameters: ParametersHolder): Any =
        SaveWindowGeometryUseCase(scope.get<WindowGeometryRepository>(qualifier = null, parameters = null))
}
