/*
 * Builds a GetResourceDetailUseCase around the EncyclopediaRepository resolved from the supplied
 * Koin scope, creating a new use case on each call.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetResourceDetailUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [GetResourceDetailUseCase]. */
class GetResourceDetailUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The resolution is unqualified and takes no parameters. If no EncyclopediaRepository is
     * bound, the Koin lookup throws, and no use case is created.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        GetResourceDetailUseCase(scope.get<EncyclopediaRepository>(qualifier = null, parameters = null))
}
