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

// Transcendence section: a row with a label and a switch, plus a hint shown while the option is enabled.
@Composable
private fun TranscendenceSection(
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
            AppText(
                text = "Le solveur peut transcender les objets qu'il choisit",
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            AppSwitch(
                state.transcendence.isEnabled,
                remember(onAction) { { enabled: Boolean -> onAction(CalculatorAction.ToggleTranscendence(enabled)) } },
            )
        }
        // The hint leaves the layout entirely while the option is off.
        if (state.transcendence.isEnabled) {
            AppText(
                text = CalculatorLabels.transcendenceHint(),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
    }
}
