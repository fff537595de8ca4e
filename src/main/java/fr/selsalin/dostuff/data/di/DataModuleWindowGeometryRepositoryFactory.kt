/*
 * Koin definition lambda that builds a WindowGeometryRepositoryImpl from the scope's
 * AppDirectories, JsonFileStore and DispatcherProvider, the same trio the preferences factory
 * resolves; its ParametersHolder argument is never read.
 */
package fr.selsalin.dostuff.data.di

import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.data.window.WindowGeometryRepositoryImpl
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val windowGeometryRepositoryFactory: Scope.(ParametersHolder) -> WindowGeometryRepositoryImpl = {
    WindowGeometryRepositoryImpl(get<AppDirectories>(), get<JsonFileStore>(), get<DispatcherProvider>())
}
