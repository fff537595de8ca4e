package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun RequestFooter(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // While a search runs or before the catalogue is ready, the launch button and its note are
        // hidden rather than disabled.
        if (state.isCatalogueReady && !state.isSearching) {
            // Launch needs the item lists loaded, no ban edit open, and at least an objective or
            // an attack. attacksLoading only blocks when attacks are given; an empty attack list
            // ignores it.
            val canStart =
                state.itemListsLoaded &&
                    !state.isEditingBans &&
                    (state.objective.isNotEmpty() || state.attacks.isNotEmpty()) &&
                    (state.attacks.isEmpty() || !state.attacksLoading)
            AppButton(
                text = "Prouver le meilleur stuff",
                onClick = { onAction(CalculatorAction.Launch) },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = canStart,
                icon = AppIcons.play,
            )
            AppText(
                text = "Sans limite de temps · annulable à tout moment",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
        // Shown instead of the launch controls until the catalogue is filled, offering only
        // Synchronize.
        if (!state.isCatalogueReady) {
            AppText(
                text = "L'encyclopédie n'a pas encore été remplie ; sans elle il n'y a rien à optimiser.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            AppSecondaryButton(
                text = "Remplir l'encyclopédie",
                onClick = { onAction(CalculatorAction.Synchronize) },
            )
        }
        // Retry sends the same Launch action whenever errorMessage is set, without checking
        // canStart.
        state.errorMessage?.let {
            StatusMessage(message = it, tone = StatusTone.Error) {
                AppSecondaryButton(
                    text = "Réessayer",
                    onClick = { onAction(CalculatorAction.Launch) },
                )
            }
        }
    }
}
