/*
 * Gives Koin a definition that builds the window-geometry restoring use case from the
 * WindowGeometryRepository available in the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.WindowGeometryRepository
import fr.selsalin.dostuff.domain.usecase.window.RestoreWindowGeometryUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [RestoreWindowGeometryUseCase].
 */
public class RestoreWindowGeometryUseCaseFactory : Function2<Scope, ParametersHolder, RestoreWindowGeometryUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): RestoreWindowGeometryUseCase {
        // A new use case is created per call; resolution fails if WindowGeometryRepository is not
        // registered anywhere reachable.
        return RestoreWindowGeometryUseCase(
            p1.get<WindowGeometryRepository>(),
        )
    }
}
