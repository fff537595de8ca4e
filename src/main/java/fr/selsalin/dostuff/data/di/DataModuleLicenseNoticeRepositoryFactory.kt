/*
 * Koin definition lambda that builds a LicenseNoticeRepositoryImpl from the scope's
 * BundledNoticeReader and DispatcherProvider; the passed parameters go unused, and each get fails
 * if its dependency is not registered.
 */
package fr.selsalin.dostuff.data.di

import fr.selsalin.dostuff.data.license.BundledNoticeReader
import fr.selsalin.dostuff.data.license.LicenseNoticeRepositoryImpl
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val licenseNoticeRepositoryFactory: Scope.(ParametersHolder) -> LicenseNoticeRepositoryImpl = {
    LicenseNoticeRepositoryImpl(get<BundledNoticeReader>(), get<DispatcherProvider>())
}
