package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSwitch
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.CheckableOptionRow
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Switch allowing in-game equivalents, plus a picker listing each substitution
 * once substitutes are enabled and the picker is open.
 */
@Composable
private fun SubstituteSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        AppText(
            text =
                "La Puissance compte déjà dans chaque élémentaire demandée, Force," +
                    " Intelligence, Chance et Agilité : c'est la formule de dégâts" +
                    " du jeu, pas une hypothèse.",
            color = AppTheme.colors.contentSubtle,
            style = AppTheme.typography.labelSmall,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take the spare width and wrap, which keeps the switch on
            // the right edge.
            AppText(
                text = "Une demande peut être satisfaite par un équivalent du jeu",
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.contentMuted,
                style = AppTheme.typography.bodySmall,
            )
            // The switch shows state.allowSubstitutes and sends the new value as an action, so it
            // moves only when the state changes.
            AppSwitch(
                checked = state.allowSubstitutes,
                onCheckedChange = {
                    onAction(CalculatorAction.ToggleSubstitutes(enabled = it))
                },
            )
        }

        if (state.allowSubstitutes) {
            // The label reflects how many substitutions are selected. A click only asks to toggle
            // the picker.
            AppSecondaryButton(
                text = CalculatorLabels.substituteButton(state.substitutions.size),
                onClick = { onAction(CalculatorAction.ToggleSubstitutePicker) },
                trailingIcon = AppIcons.chevronDown,
            )
        }

        // Both flags are checked, so turning the switch off hides the rows even if the picker flag
        // stays set. Turning it back on shows the picker as it was left.
        if (state.allowSubstitutes && state.isSubstitutePickerOpen) {
            // Lists every entry in SUBSTITUTES, not only the chosen ones. Each row is ticked when
            // that substitution is already in state.substitutions.
            CalculatorLabels.SUBSTITUTES.forEach { substitution ->
                CheckableOptionRow(
                    label = CalculatorLabels.substituteName(substitution),
                    description = CalculatorLabels.substituteDescription(substitution),
                    caveat = CalculatorLabels.substituteCaveat(substitution),
                    selected = substitution in state.substitutions,
                    onToggle = {
                        onAction(CalculatorAction.ToggleSubstitute(substitution = substitution))
                    },
                )
            }
        }
    }
}
