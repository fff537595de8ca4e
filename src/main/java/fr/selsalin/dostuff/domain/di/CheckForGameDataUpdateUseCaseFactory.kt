/*
 * Gives Koin a definition that builds the update-check use case from the GameDataRepository held
 * by the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.GameDataRepository
import fr.selsalin.dostuff.domain.usecase.gamedata.CheckForGameDataUpdateUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [CheckForGameDataUpdateUseCase].
 */
public class CheckForGameDataUpdateUseCaseFactory : Function2<Scope, ParametersHolder, CheckForGameDataUpdateUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): CheckForGameDataUpdateUseCase {
        // Each call makes a new instance; get throws if the scope has no GameDataRepository
        // definition.
        return CheckForGameDataUpdateUseCase(
            p1.get<GameDataRepository>(),
        )
    }
}
