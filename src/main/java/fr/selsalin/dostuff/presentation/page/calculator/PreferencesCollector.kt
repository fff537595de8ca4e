package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecteur des préférences : la première émission amorce l'état du calculateur,
 * les suivantes le mettent à jour.
 */
internal class PreferencesCollector(
    private val viewModel: CalculatorViewModel,
) : FlowCollector<AppPreferences> {
    override suspend fun emit(value: AppPreferences) {
        // Read before the flag is set, so only the first emission while seeded is false passes
        // true.
        val firstEmission = !viewModel.seeded
        viewModel.seeded = true
        viewModel.updateState { it.seededWith(value.calculator, firstEmission) }
    }
}
