/*
 * Supplies Koin with a SetUsageStatisticsUseCase built on the PreferencesRepository resolved from
 * the calling scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.SetUsageStatisticsUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory pour [SetUsageStatisticsUseCase] */
class SetUsageStatisticsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    // RunClientHeartbeatUseCaseFactory resolves this same PreferencesRepository binding, so both
    // use cases depend on that one registration.
    val repository = factory.get<PreferencesRepository>()
    return SetUsageStatisticsUseCase(repository)
  }
}
