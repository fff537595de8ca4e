/*
 * Produces a new GetPlatformReportUseCase on each invocation, with its only dependency,
 * PlatformReportRepository, resolved from the Koin scope passed in.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PlatformReportRepository
import fr.selsalin.dostuff.domain.usecase.about.GetPlatformReportUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [GetPlatformReportUseCase]. */
class GetPlatformReportUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The qualifier and parameters are both null, so the default PlatformReportRepository binding
     * is used and nothing from parametersHolder reaches it.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        GetPlatformReportUseCase(scope.get<PlatformReportRepository>(qualifier = null, parameters = null))
}
