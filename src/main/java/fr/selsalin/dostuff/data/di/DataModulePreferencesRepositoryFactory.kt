/*
 * Koin definition lambda that builds a PreferencesRepositoryImpl from AppDirectories,
 * JsonFileStore and DispatcherProvider, resolved from the scope in constructor order; the
 * ParametersHolder argument is ignored, so nothing from the caller reaches the repository.
 */
package fr.selsalin.dostuff.data.di

import fr.selsalin.dostuff.data.preferences.PreferencesRepositoryImpl
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val preferencesRepositoryFactory: Scope.(ParametersHolder) -> PreferencesRepositoryImpl = {
    PreferencesRepositoryImpl(get<AppDirectories>(), get<JsonFileStore>(), get<DispatcherProvider>())
}
