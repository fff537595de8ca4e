/*
 * Creates an ObserveEncyclopediaAvailabilityUseCase on each call, feeding it the
 * EncyclopediaRepository that the given Koin scope resolves without a qualifier.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [ObserveEncyclopediaAvailabilityUseCase]. */
class ObserveEncyclopediaAvailabilityUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Parameters handed to this definition are ignored; the repository lookup gets none. A lookup
     * failure propagates out of invoke.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        ObserveEncyclopediaAvailabilityUseCase(scope.get<EncyclopediaRepository>(qualifier = null, parameters = null))
}
