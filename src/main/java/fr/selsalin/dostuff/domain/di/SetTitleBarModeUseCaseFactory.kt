/*
 * Gives Koin a definition that builds the title-bar-mode use case, wired to the
 * PreferencesRepository held by the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.SetTitleBarModeUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [SetTitleBarModeUseCase].
 */
public class SetTitleBarModeUseCaseFactory : Function2<Scope, ParametersHolder, SetTitleBarModeUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): SetTitleBarModeUseCase {
        // Each call constructs a fresh instance; the repository lookup throws if the type is
        // unregistered.
        return SetTitleBarModeUseCase(
            p1.get<PreferencesRepository>(),
        )
    }
}
