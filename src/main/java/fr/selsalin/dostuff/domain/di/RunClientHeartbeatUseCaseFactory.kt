/*
 * Builds a RunClientHeartbeatUseCase for Koin from two dependencies resolved from the scope: the
 * preferences repository and the client analytics repository.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.ClientAnalyticsRepository
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.analytics.RunClientHeartbeatUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class RunClientHeartbeatUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // Preferences are resolved first, so if that binding is missing, Koin throws before it looks
    // up the analytics repository.
    val preferences = factory.get<PreferencesRepository>()
    val analytics = factory.get<ClientAnalyticsRepository>()
    // The argument order must match the use case constructor: preferences first, then analytics.
    return RunClientHeartbeatUseCase(preferences, analytics)
  }
}
