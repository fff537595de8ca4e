/*
 * Creates a SearchAppearanceUseCase per call, with the EncyclopediaRepository that the supplied
 * Koin scope resolves under the default binding.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchAppearanceUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [SearchAppearanceUseCase]. */
class SearchAppearanceUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * No qualifier or parameters are passed to the lookup. An unbound EncyclopediaRepository makes
     * this call throw.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        SearchAppearanceUseCase(scope.get<EncyclopediaRepository>(qualifier = null, parameters = null))
}
