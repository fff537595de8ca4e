/*
 * Gives Koin a definition that builds the preferences-reset use case around the scope's
 * PreferencesRepository.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.ResetAppPreferencesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [ResetAppPreferencesUseCase].
 */
public class ResetAppPreferencesUseCaseFactory : Function2<Scope, ParametersHolder, ResetAppPreferencesUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): ResetAppPreferencesUseCase {
        // Each invocation constructs a new use case; get throws when PreferencesRepository has no
        // definition in this scope.
        return ResetAppPreferencesUseCase(
            p1.get<PreferencesRepository>(),
        )
    }
}
