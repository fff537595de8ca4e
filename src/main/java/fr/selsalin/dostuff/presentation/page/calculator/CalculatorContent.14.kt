package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.BuildStats

@Composable
private fun ResultPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // While a slot is being picked, the picker takes the whole pane.
    val picking = state.picking
    if (picking != null) {
        PickerPane(state, picking, onAction, modifier.fillMaxSize())
        return
    }
    Column(modifier = modifier.fillMaxHeight()) {
        // Outside Idle, the summary sits above the weighted area and stays visible.
        val summaryPinned =
            state.phase != CalculatorPhase.Idle
        if (summaryPinned) {
            ResultSummary(
                state,
                onAction,
                Modifier
                    .fillMaxWidth()
                    .padding(AppTheme.spacing.medium),
            )
            AppDivider()
        }
        // weight(1f) gives the content only the height left after the pinned summary, and
        // BoxWithConstraints passes those bounds on as its scope.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            resultPaneContent(state, onAction, this)
        }
    }
}

@Composable
private fun BoardColumn(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
    sheetUnder: BuildStats? = null,
) {
    // The scroll state is created here so the content and the scrollbar share one position.
    val scrollState = rememberScrollState()
    Box(modifier) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            boardColumnContent(scrollState, state, onAction, sheetUnder, this)
        }
        // Declared after the content so it draws on top, along the right edge.
        AppScrollbar(
            scrollState,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}
