package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.organism.CharacteristicSheet
import fr.selsalin.dostuff.designsystem.organism.TargetProfilePanel
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
fun DamageContent(state: DamageUiState, onAction: (DamageAction) -> Unit) {
    // Each pane is a composable lambda, composed only where the scaffold invokes it.
    DamagePageScaffold(
        sources = { SourcesPane(state, onAction) },
        report = { ReportPane(state, onAction) },
        sheet = { SheetPane(state, onAction) },
        menu = { PageMenu(state, onAction) },
    )
}

// Target profile and characteristic sheet; shows nothing until stats are available.
@Composable
private fun SheetPane(state: DamageUiState, onAction: (DamageAction) -> Unit) {
    // This also hides the target panel, although its inputs do not depend on stats.
    val stats = state.stats ?: return
    Column(Modifier.fillMaxWidth()) {
        val target = DamageLabels.targetPanel(
            kind = state.targetKind,
            values = state.targetValues,
            flatReduction = state.targetFlatReduction,
            incomingPercent = state.targetIncomingPercent,
        )
        val icons = DamageLabels.targetIcons(state.elementIcons)
        // Callbacks are remembered per onAction, so the panel keeps the same lambdas across
        // recompositions and gets new ones only when onAction changes.
        TargetProfilePanel(
            panel = target,
            icons = icons,
            onSetKind = remember(onAction) { { kind: Int -> onAction(DamageAction.SetTargetKind(kind)) } },
            onSetSlot = remember(onAction) { { slot: Int -> onAction(DamageAction.SetTargetSlot(slot)) } },
            onSetValue = remember(onAction) {
                { key: Int, value: Int? -> onAction(DamageAction.SetTargetValue(key, value)) }
            },
            modifier = Modifier.padding(
                start = panePadding,
                top = AppTheme.spacing.medium,
                end = panePadding,
            ),
        )
        // Horizontal inset goes in contentPadding, not the modifier, so the modifier adds only top
        // spacing.
        CharacteristicSheet(
            sheet = DamageLabels.sheet(stats, state.characteristics),
            icons = state.characteristicIcons,
            modifier = Modifier.padding(top = AppTheme.spacing.medium),
            contentPadding = panePadding,
        )
    }
}
