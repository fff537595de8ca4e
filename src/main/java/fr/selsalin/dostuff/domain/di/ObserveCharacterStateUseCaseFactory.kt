/*
 * Builds the character state observation use case for Koin, with its repository taken from the
 * scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.character.ObserveCharacterStateUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [ObserveCharacterStateUseCase] en injectant son dépôt d'état de personnage. */
class ObserveCharacterStateUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * The repository type comes from the constructor parameter, and an unregistered type makes
     * this call throw.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        ObserveCharacterStateUseCase(repository = scope.get())
}
