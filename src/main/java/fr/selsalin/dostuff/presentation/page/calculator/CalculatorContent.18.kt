package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.ButtonSize
import fr.selsalin.dostuff.designsystem.atom.ButtonVariant
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun CenteredBoard(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // spacedBy with CenterVertically keeps the gaps fixed and centres the whole group vertically
    // in the column.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Board(state, onAction)
        // The pinned note shows only when at least one item is pinned.
        if (state.pinned.isNotEmpty()) {
            AppText(
                CalculatorLabels.pinnedNote(state.pinned.size),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.accent,
                textAlign = TextAlign.Center,
            )
        }
        // Hint shown before any proof has been started.
        if (state.phase == CalculatorPhase.Idle) {
            AppText(
                "Décris ce que tu veux à gauche, puis lance la preuve.\nLe plateau se remplira avec le meilleur stuff - le vrai, démontré.\nClique un emplacement pour y épingler un objet : la preuve cherchera le reste autour.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentSubtle,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ResultActions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // FlowRow wraps buttons onto a new line when the width is too narrow.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        AppButton(
            CalculatorLabels.EXPORT,
            { onAction(CalculatorAction.ExportSetup) },
            variant = ButtonVariant.Tonal,
            size = ButtonSize.Medium,
        )
        // The copy button appears only when there are plan entries to copy.
        if (state.planEntries.isNotEmpty()) {
            // The label switches to the copied text while planCopied is true.
            AppButton(
                if (state.planCopied) CalculatorLabels.PLAN_COPIED else CalculatorLabels.COPY_PLAN,
                { onAction(CalculatorAction.CopyPlan) },
                variant = ButtonVariant.Outlined,
                size = ButtonSize.Medium,
            )
        }
        // Recompute sends the same Prove action as the first run, so there is no separate rerun
        // path to keep in sync.
        AppButton(
            CalculatorLabels.RECOMPUTE,
            { onAction(CalculatorAction.Prove) },
            variant = ButtonVariant.Ghost,
            size = ButtonSize.Medium,
        )
    }
    // The export path line appears only after an export has set exportedTo. Otherwise nothing is
    // drawn under the buttons.
    state.exportedTo?.let { path ->
        AppText(CalculatorLabels.exportedTo(path), style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
    }
}
