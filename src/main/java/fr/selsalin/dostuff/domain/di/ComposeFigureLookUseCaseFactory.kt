/*
 * Builds the figure look composition use case for Koin, in the shape of a Koin definition lambda.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.figure.ComposeFigureLookUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [ComposeFigureLookUseCase] — aucun dépôt à injecter. */
class ComposeFigureLookUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Both arguments are unused, and each call returns a new instance.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        ComposeFigureLookUseCase()
}
