/*
 * Gives Koin a definition that builds the theme-mode use case from the PreferencesRepository found
 * in the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.SetThemeModeUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [SetThemeModeUseCase].
 */
public class SetThemeModeUseCaseFactory : Function2<Scope, ParametersHolder, SetThemeModeUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): SetThemeModeUseCase {
        // Every invocation makes a new use case; resolution throws when no PreferencesRepository
        // definition exists.
        return SetThemeModeUseCase(
            p1.get<PreferencesRepository>(),
        )
    }
}
