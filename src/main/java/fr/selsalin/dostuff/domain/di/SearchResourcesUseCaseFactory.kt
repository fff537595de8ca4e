/*
 * Returns a new SearchResourcesUseCase on each invocation, constructed around the
 * EncyclopediaRepository resolved from the given Koin scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchResourcesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [SearchResourcesUseCase]. */
class SearchResourcesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The lookup is unqualified and takes no parameters, and a resolution failure propagates to
     * whoever asked Koin for the use case.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        SearchResourcesUseCase(scope.get<EncyclopediaRepository>(qualifier = null, parameters = null))
}
