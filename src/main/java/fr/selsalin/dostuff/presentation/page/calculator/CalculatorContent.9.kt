package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Selection and toggling always use indices into state.characteristics.
 */
@Composable
private fun AddGrid(
    state: CalculatorUiState,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
) {
    // Grouping is recomputed only when one of the three inputs changes, not on every
    // recomposition.
    val groups =
        remember(state.characteristics, state.characteristicIcons, state.effectTemplates) {
            CalculatorLabels.toTargetGroups(
                state.characteristics,
                state.characteristicIcons,
                state.effectTemplates,
            )
        }
    if (groups.isEmpty()) {
        // No groups available: fall back to a flat grid of all characteristics.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        ) {
            // The flat grid uses list positions directly, the same index space as globalIndex, so
            // one selected set serves both layouts.
            state.characteristics.forEachIndexed { index, characteristic ->
                CharacteristicChip(
                    characteristic = characteristic,
                    icon = state.characteristicIcons[characteristic],
                    selected = index in selected,
                    onClick = { onToggle(index) },
                )
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
            groups.forEach { group ->
                AppText(
                    text = group.title.uppercase(),
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                ) {
                    group.options.forEach { option ->
                        val globalIndex = group.groupIndices.getOrNull(option.localIndex) ?: return@forEach
                        CalculatorTargetChip(
                            option = option,
                            selected = globalIndex in selected,
                            compact = true,
                            onClick = { onToggle(globalIndex) },
                        )
                    }
                }
            }
        }
    }
}
