/*
 * A Koin definition that creates a ListLicenseNoticesUseCase, wiring in LicenseNoticeRepository
 * from the calling scope each time it runs.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.LicenseNoticeRepository
import fr.selsalin.dostuff.domain.usecase.about.ListLicenseNoticesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [ListLicenseNoticesUseCase]. */
class ListLicenseNoticesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The default binding is used with no parameters, and a missing LicenseNoticeRepository
     * binding surfaces as a Koin exception at this call.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        ListLicenseNoticesUseCase(scope.get<LicenseNoticeRepository>(qualifier = null, parameters = null))
}
