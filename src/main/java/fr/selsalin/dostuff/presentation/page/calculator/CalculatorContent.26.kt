package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.BuildStats

/**
 * scrollVeil comes before verticalScroll, so it sits on the fixed viewport rather than on the
 * scrolled content.
 */
@Composable
private fun BoxWithConstraintsScope.boardColumnContent(
    scrollState: ScrollState,
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    sheetUnder: BuildStats?,
) {
    // The board is pushed to a full-page min-height only when nothing sits under it; under a pinned sheet it is
    // free to be content-sized and the sheet below owns the remaining space.

    Column(
        modifier = Modifier
            .fillMaxSize()
            .scrollVeil(scrollState)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // maxHeight is the height the enclosing BoxWithConstraints was measured with, so with no
        // sheet the board fills at least one screen. Dp.Unspecified leaves the height to the
        // content.
        CenteredBoard(
            state = state,
            onAction = onAction,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (sheetUnder == null) maxHeight else Dp.Unspecified)
                .padding(AppTheme.spacing.medium),
        )

        if (sheetUnder != null) {
            AppDivider()
            // The outer Column already scrolls vertically, so the sheet is told not to scroll
            // itself and instead moves with the board.
            SheetColumn(
                state = state,
                stats = sheetUnder,
                modifier = Modifier.fillMaxWidth(),
                ownScroll = false,
            )
        }
    }
}

// The phase is expected to be proven when this detail is shown.
@Composable
private fun provenDetail(state: CalculatorUiState, phase: CalculatorPhase) {
    // Any phase other than Proven fails this cast with a ClassCastException.
    ProvenDetail(state, (phase as CalculatorPhase.Proven).result)
}

@Composable
private fun provenActions(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    ResultActions(state, onAction)
}

@Composable
private fun askedDetail(state: CalculatorUiState) {
    AskedDetail(state)
}

@Composable
private fun askedActions(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    ResultActions(state, onAction)
}

@Composable
private fun askedDetailRepeat(state: CalculatorUiState) {
    AskedDetail(state)
}
