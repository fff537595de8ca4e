/*
 * Gives Koin a definition that builds the game-data status use case from the GameDataRepository
 * registered in the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.GameDataRepository
import fr.selsalin.dostuff.domain.usecase.gamedata.GetGameDataStatusUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [GetGameDataStatusUseCase].
 */
public class GetGameDataStatusUseCaseFactory : Function2<Scope, ParametersHolder, GetGameDataStatusUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): GetGameDataStatusUseCase {
        // A fresh use case is constructed per invocation; lookup throws if no repository
        // definition exists.
        return GetGameDataStatusUseCase(
            p1.get<GameDataRepository>(),
        )
    }
}
