/*
 * A Koin-style definition that creates a new GetAppInfoUseCase on each call and gives it the
 * AppInfoRepository resolved from the calling scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import fr.selsalin.dostuff.domain.usecase.about.GetAppInfoUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [GetAppInfoUseCase]. */
class GetAppInfoUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The lookup uses the default binding (no qualifier), and Koin throws if no AppInfoRepository
     * is registered. Caller parameters are not passed on to the repository.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        GetAppInfoUseCase(scope.get<AppInfoRepository>(qualifier = null, parameters = null))
}
