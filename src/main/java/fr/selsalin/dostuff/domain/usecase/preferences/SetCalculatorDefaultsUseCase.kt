package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/**
 * Replaces the calculator's persisted defaults wholesale.
 */
class SetCalculatorDefaultsUseCase(private val repository: PreferencesRepository) {

    // The numeric fields are clamped into their allowed ranges before they are persisted.
    suspend operator fun invoke(defaults: CalculatorDefaults): Outcome<AppPreferences> {
        // Out-of-range numbers are stored at the nearest bound rather than rejected, e.g. a thread
        // count above solverThreadRange becomes its upper end.
        val held = defaults.copy(
            minimumActionPoints = defaults.minimumActionPoints
                .coerceIn(CalculatorDefaults.actionPointRange),
            minimumMovementPoints = defaults.minimumMovementPoints
                .coerceIn(CalculatorDefaults.movementPointRange),
            solverThreads = defaults.solverThreads
                .coerceIn(CalculatorDefaults.solverThreadRange),
            solverMemoryMebibytes = defaults.solverMemoryMebibytes
                .coerceIn(CalculatorDefaults.solverMemoryRange),
        )
        // The clamped copy replaces calculator as a whole; the other preferences keep
        // their current values.
        return repository.update { it.copy(calculator = held) }
    }
}
