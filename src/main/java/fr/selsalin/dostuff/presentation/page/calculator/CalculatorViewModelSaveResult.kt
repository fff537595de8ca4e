/*
 * Builds a label from the asked objective, stores the build under a fresh random UUID with the
 * current time, and records the label or an error in state.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import java.util.UUID

/** Saves the shown result as a named build. */
internal suspend fun CalculatorViewModel.saveResult(current: CalculatorUiState, build: BuildDefinition) {
    val label = "Optimum : ${CalculatorLabels.objectiveName(
        current.askedObjective,
        current.characteristics,
    )}"
    // A fresh random id per call means saving the same result twice creates two separate builds.
    val saved = SavedBuild.of(UUID.randomUUID().toString(), label, build, System.currentTimeMillis())
    // Failure leaves savedAs as it was.
    when (val outcome = saveBuild(saved)) {
        is Outcome.Success -> updateState { it.copy(savedAs = label) }
        is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
    }
}
