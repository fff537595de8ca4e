/*
 * Koin definition lambda that builds an AppInfoRepositoryImpl from the BuildInfoReader and
 * DispatcherProvider resolved in the calling scope; its parameters are ignored, and it is visible
 * only inside this module.
 */
package fr.selsalin.dostuff.data.di

import fr.selsalin.dostuff.data.appinfo.AppInfoRepositoryImpl
import fr.selsalin.dostuff.data.appinfo.BuildInfoReader
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val appInfoRepositoryFactory: Scope.(ParametersHolder) -> AppInfoRepositoryImpl = {
    AppInfoRepositoryImpl(get<BuildInfoReader>(), get<DispatcherProvider>())
}
