/*
 * Builds a SynchronizeEncyclopediaUseCase from two repositories resolved in the calling Koin
 * scope, the encyclopedia one and the game data one. A new use case is created on each call.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.repository.GameDataRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [SynchronizeEncyclopediaUseCase] — résout l'encyclopédie puis les données de jeu. */
class SynchronizeEncyclopediaUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Kotlin evaluates arguments left to right, so EncyclopediaRepository is resolved first. If
     * that lookup throws, GameDataRepository is never requested. Both lookups use the default
     * binding and pass no parameters, and their order matches the constructor's parameter order.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        SynchronizeEncyclopediaUseCase(
            scope.get<EncyclopediaRepository>(qualifier = null, parameters = null),
            scope.get<GameDataRepository>(qualifier = null, parameters = null),
        )
}
