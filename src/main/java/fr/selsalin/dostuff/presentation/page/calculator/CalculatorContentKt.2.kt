package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy

// Objective section: the strategy selector, the per-strategy objective rows or
// ordering, the explanatory notes, and the stat picker.
@Composable
private fun ObjectiveSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        SegmentedControl(
            ObjectiveStrategy.entries,
            state.strategy,
            { strategy: ObjectiveStrategy -> onAction(CalculatorAction.SetStrategy(strategy)) },
            CalculatorLabels::strategyName,
            Modifier.fillMaxWidth(),
            false,
            null,
            false,
            true,
        )
        // The heading appears only when there is at least one objective line, and its label
        // changes with the strategy.
        if (state.objective.isNotEmpty()) {
            ValueColumnHeading(CalculatorLabels.objectiveColumn(state.strategy))
        }
        // ObjectiveStrategy is matched exhaustively, so any new strategy needs its own branch
        // here.
        when (state.strategy) {
            ObjectiveStrategy.WEIGHTED -> Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                horizontalAlignment = Alignment.Start,
            ) {
                state.objective.forEach { line: ObjectiveLine ->
                    // Clicking the row removes the stat; the trailing content edits its weight.
                    StatRow(
                        line.characteristicId,
                        state,
                        { onAction(CalculatorAction.ToggleObjective(line.characteristicId)) },
                    ) {
                        // Weight edits are keyed by characteristicId rather than list position, so
                        // reordering or removing rows cannot send a weight to the wrong stat.
                        WeightField(
                            value = line.weight,
                            onValueChange = { onAction(CalculatorAction.SetObjectiveWeight(line.characteristicId, it)) },
                        )
                    }
                }
            }
            ObjectiveStrategy.LEXICOGRAPHIC -> ObjectiveOrder(state, onAction)
        }

        // Each note is shown only when its label function returns non-null.
        CalculatorLabels.lifeAndVitalityNote(state.objective, state.strategy)?.let { note: String ->
            AppText(
                text = note,
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
        CalculatorLabels.powerAlreadyCountedNote(state.objective)?.let { note: String ->
            AppText(
                text = note,
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }

        PickerToggle(
            open = state.isObjectivePickerOpen,
            label = "Ajouter une statistique",
            onClick = { onAction(CalculatorAction.ToggleObjectivePicker) },
        )
        // The grid is composed only while the picker is open.
        if (state.isObjectivePickerOpen) {
            // The grid gets the ids already in the objective, and both the grid and the rows send
            // ToggleObjective, so tapping a marked stat in the grid removes it. Duplicate ids
            // collapse in the set.
            val selected: Set<Int> = state.objective.map(ObjectiveLine::characteristicId).toSet()
            AddGrid(
                state = state,
                selected = selected,
                onToggle = { id: Int -> onAction(CalculatorAction.ToggleObjective(id)) },
            )
        }
    }
}
