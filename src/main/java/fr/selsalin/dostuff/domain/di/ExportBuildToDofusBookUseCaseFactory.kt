/*
 * Gives Koin a definition that creates the export use case with no constructor arguments, so
 * nothing is looked up in the scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.builds.ExportBuildToDofusBookUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [ExportBuildToDofusBookUseCase].
 */
public class ExportBuildToDofusBookUseCaseFactory : Function2<Scope, ParametersHolder, ExportBuildToDofusBookUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): ExportBuildToDofusBookUseCase {
        // Every call returns a newly constructed instance.
        return fr.selsalin.dostuff.domain.usecase.builds.ExportBuildToDofusBookUseCase()
    }
}
