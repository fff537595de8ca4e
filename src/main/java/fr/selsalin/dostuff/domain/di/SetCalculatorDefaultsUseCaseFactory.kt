/*
 * Gives Koin a definition that builds the calculator-defaults use case from the
 * PreferencesRepository resolved in the requesting scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.preferences.SetCalculatorDefaultsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wires [SetCalculatorDefaultsUseCase].
 */
public class SetCalculatorDefaultsUseCaseFactory : Function2<Scope, ParametersHolder, SetCalculatorDefaultsUseCase> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder
    ): SetCalculatorDefaultsUseCase {
        // Each call returns a fresh use case, which shares the repository instance only if that
        // definition is scoped or single.
        return SetCalculatorDefaultsUseCase(
            p1.get<PreferencesRepository>(),
        )
    }
}
