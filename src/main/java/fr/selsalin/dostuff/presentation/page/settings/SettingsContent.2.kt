package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun FamilyPane(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
    modifier: Modifier = Modifier,
    updates: @Composable () -> Unit,
) {
    // One vertical scroll pane, its content varying by the selected family.
    val scroll = rememberScrollState()
    // Back to the top whenever another family is selected.
    LaunchedEffect(state.family) { scroll.scrollTo(0) }
    Box(modifier = modifier.fillMaxHeight()) {
        // scrollVeil comes before verticalScroll, so it applies to the fixed viewport. Padding
        // comes after, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .scrollVeil(scroll)
                .verticalScroll(scroll)
                .padding(AppTheme.spacing.medium),
        ) {
            AppText(
                text = SettingsLabels.familyName(state.family),
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium),
                style = AppTheme.typography.headline,
            )
            AppDivider(modifier = Modifier.padding(vertical = AppTheme.spacing.small))
            when (state.family) {
                SettingsFamily.GAME_DATA -> GameDataFamily(state, onAction)
                SettingsFamily.CALCULATOR -> CalculatorFamily(state, onAction)
                SettingsFamily.ADVANCED -> {
                    // The updates slot appears only under ADVANCED, above its settings.
                    updates()
                    AdvancedFamily(state, onAction)
                }
            }
        }
        // Drawn after the Column inside the same Box, so it sits over the pane's right edge, and
        // is driven by the same scroll state. Being outside the scrolled Column, it stays fixed
        // while the content moves.
        AppScrollbar(
            scrollState = scroll,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}
