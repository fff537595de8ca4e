/*
 * Gives Koin a definition that builds the accent-colour use case, wired to the
 * PreferencesRepository from the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.SetAccentColorUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [SetAccentColorUseCase].
 */
public class SetAccentColorUseCaseFactory : Function2<Scope, ParametersHolder, SetAccentColorUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): SetAccentColorUseCase {
        // Every invocation constructs a new use case; a missing repository definition makes get
        // throw.
        return SetAccentColorUseCase(
            p1.get<PreferencesRepository>(),
        )
    }
}
