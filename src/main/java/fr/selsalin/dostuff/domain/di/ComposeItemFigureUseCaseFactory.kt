/*
 * Builds the item figure composition use case for Koin as a definition lambda.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.figure.ComposeItemFigureUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [ComposeItemFigureUseCase] — aucun dépôt à injecter. */
class ComposeItemFigureUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Neither argument is read, and each call returns a new instance.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        ComposeItemFigureUseCase()
}
