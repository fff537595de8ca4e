package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppSwitch
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.presentation.forge.ForgeBudgetSlider

// Forge options: a description row with an enable switch and, when forging is enabled,
// the per-item budget slider with its label and hint.
@Composable
private fun ForgeSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text take the leftover width, keeping the switch at the row's end.
            AppText(
                text = "Le solveur peut forger les objets qu'il choisit",
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            val forgeEnabled = state.forge.isEnabled
            // Remembered per onAction so the switch gets the same callback instance across
            // recompositions, and a new one only when onAction itself changes.
            val onForgeEnabledChange = remember(onAction) {
                { value: Boolean -> onAction(CalculatorAction.ForgeEnabledChanged(value)) }
            }
            AppSwitch(
                checked = forgeEnabled,
                onCheckedChange = onForgeEnabledChange,
            )
        }

        // Hiding these controls does not reset maximumWeight; re-enabling forging shows the slider
        // at the value kept in state.
        if (state.forge.isEnabled) {
            AppText(
                text = "Budget d'over / exo par objet",
                style = AppTheme.typography.labelSmall,
            )
            val maximumWeight = state.forge.maximumWeight
            // Same caching as the switch callback, so the slider's callback stays stable while
            // onAction is unchanged.
            val onForgeMaxWeightChange = remember(onAction) {
                { value: Int -> onAction(CalculatorAction.ForgeMaxWeightChanged(value)) }
            }
            ForgeBudgetSlider(
                maxWeight = maximumWeight,
                onMaxWeightChange = onForgeMaxWeightChange,
            )
            AppText(
                text = "0 : aucun over/exo. La transcendance conserve ses propres conditions de pose.",
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
    }
}
