/*
 * Gives Koin a definition that creates the build-stats use case, which needs nothing from the
 * scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [ComputeBuildStatsUseCase] (no dependencies).
 */
public class ComputeBuildStatsUseCaseFactory : Function2<Scope, ParametersHolder, ComputeBuildStatsUseCase> {
    /**
     * Neither argument is read here, so resolution never fails for lack of another definition.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): ComputeBuildStatsUseCase {
        return ComputeBuildStatsUseCase()
    }
}
