/*
 * Gives Koin a definition that builds the welcome-acknowledgement use case from the
 * PreferencesRepository that the resolving scope provides.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.SetWelcomeAcknowledgedUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [SetWelcomeAcknowledgedUseCase].
 */
public class SetWelcomeAcknowledgedUseCaseFactory : Function2<Scope, ParametersHolder, SetWelcomeAcknowledgedUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): SetWelcomeAcknowledgedUseCase {
        // A new use case is created per invocation, and get throws when the scope cannot supply
        // PreferencesRepository.
        return SetWelcomeAcknowledgedUseCase(
            p1.get<PreferencesRepository>(),
        )
    }
}
