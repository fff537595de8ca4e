package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.organism.ProofCertificate
import fr.selsalin.dostuff.designsystem.organism.ProofProgress
import fr.selsalin.dostuff.designsystem.organism.ProofTone
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Shows the search progress or the resulting certificate for the current phase,
// followed by the saved name once the result has been stored.
@Composable
private fun ResultSummary(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Binding the phase to a local lets each branch smart-cast and read subtype fields such as
        // bestValue or result. In the Proven and Stopped branches, the intent comes from
        // askedRequest when one is set, and falls back to askedObjective only when it is null.
        when (val phase = state.phase) {
            // Nothing is drawn here, though a saved name below can still appear.
            CalculatorPhase.Idle -> Unit

            is CalculatorPhase.Searching -> Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            ) {
                // The stage line is skipped entirely while no stage label is known.
                phase.stageLabel?.let { stage -> AppText(stage, style = AppTheme.typography.labelSmall) }
                // remember keyed on onAction keeps the same cancel lambda across recompositions,
                // and builds a new one only when onAction changes. Best value and bound are both
                // formatted against askedRequest, and each is left null until the search reports
                // it.
                ProofProgress(
                    timeElapsed = CalculatorLabels.elapsed(state.elapsedMillis),
                    machineLoad = state.machineUsage?.let { usage ->
                        CalculatorLabels.machineLoad(
                            coreLoads = usage.coreLoads,
                            residentMebibytes = usage.residentMebibytes,
                            totalMebibytes = usage.availableMebibytes,
                            solverBudgetMebibytes = state.defaults.solverMemoryMebibytes,
                        )
                    },
                    sharedTrace = CalculatorLabels.trace(state.progress),
                    objectiveScore = phase.bestValue?.let { CalculatorLabels.objectiveScore(it, state.askedRequest) },
                    provenLowerBound = phase.upperBound?.let { CalculatorLabels.objectiveScore(it, state.askedRequest) },
                    onCancel = remember(onAction) { { onAction(CalculatorAction.Cancel) } },
                    lanes = CalculatorLabels.lanes(phase.portfolio),
                    lanesNote = CalculatorLabels.lanesNote(phase.portfolio),
                )
            }

            is CalculatorPhase.Proven -> ProofCertificate(
                status = "optimum prouvé",
                tone = ProofTone.PROVEN,
                objectiveScore = CalculatorLabels.objectiveScore(phase.result.objectiveValue, state.askedRequest),
                showsScore = true,
                intent = state.askedRequest?.let { CalculatorLabels.requestIntent(it, state.characteristics) }
                    ?: CalculatorLabels.objectiveIntent(state.askedObjective, state.characteristics),
                meta = CalculatorLabels.provenMeta(phase.result, state.askedForge, state.askedTranscendence),
                contract = "certificat fermé",
                gear = CalculatorLabels.chips(
                    result = phase.result,
                    characteristics = state.characteristics,
                    icons = state.characteristicIcons,
                    substitutions = state.askedSubstitutions,
                ),
                isDiagnosticOpen = state.isDetailOpen,
                onToggleDiagnostic = remember(onAction) { { onAction(CalculatorAction.ToggleDetail) } },
                detail = { ResultDetail(state, phase) },
                actions = { ResultActions(state, onAction) },
            )

            is CalculatorPhase.Stopped -> ProofCertificate(
                status = "meilleur trouvé, non prouvé",
                tone = ProofTone.UNPROVEN,
                objectiveScore = CalculatorLabels.objectiveScore(phase.bestValue, state.askedRequest),
                showsScore = true,
                intent = state.askedRequest?.let { CalculatorLabels.requestIntent(it, state.characteristics) }
                    ?: CalculatorLabels.objectiveIntent(state.askedObjective, state.characteristics),
                meta = CalculatorLabels.stoppedMeta(state.elapsedMillis),
                contract = "recherche arrêtée",
                gear = emptyList(),
                isDiagnosticOpen = state.isDetailOpen,
                onToggleDiagnostic = remember(onAction) { { onAction(CalculatorAction.ToggleDetail) } },
                detail = { StoppedDetail(state) },
                actions = { ResultActions(state, onAction) },
            )

            // There is no result or best value here, so the score slot holds fixed text and
            // showsScore is false. A null isDiagnosticOpen goes with a toggle that does nothing,
            // and the unkeyed remember keeps that lambda the same object on every recomposition.
            CalculatorPhase.Infeasible -> ProofCertificate(
                status = "aucun stuff ne satisfait la demande",
                tone = ProofTone.CONTRADICTED,
                objectiveScore = "contradiction prouvée",
                showsScore = false,
                intent = null,
                meta = CalculatorLabels.infeasibleMeta(state.elapsedMillis),
                contract = "infaisable",
                gear = emptyList(),
                isDiagnosticOpen = null,
                onToggleDiagnostic = remember { {} },
                detail = { InfeasibleDetail(state) },
            )
        }

        // This sits outside the phase switch, so the saved name shows under any phase, always
        // after the certificate or progress.
        state.savedAs?.let { name ->
            AppText("Enregistré : $name", style = AppTheme.typography.labelSmall, color = AppTheme.colors.success)
        }
    }
}
