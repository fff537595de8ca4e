/*
 * Gives Koin a definition that builds the preferences-observing use case, pulling
 * PreferencesRepository from the scope that is resolving it.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [ObserveAppPreferencesUseCase].
 */
public class ObserveAppPreferencesUseCaseFactory : Function2<Scope, ParametersHolder, ObserveAppPreferencesUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): ObserveAppPreferencesUseCase {
        // Each invocation makes a new use case, while the repository comes from whatever
        // definition the scope holds for that type.
        return ObserveAppPreferencesUseCase(
            p1.get<PreferencesRepository>(),
        )
    }
}
