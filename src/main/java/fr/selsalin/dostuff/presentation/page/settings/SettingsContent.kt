package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Callers may pass another updates slot to replace the default SettingsUpdateSection.
 */
@Composable
fun SettingsContent(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
    modifier: Modifier = Modifier,
    updates: @Composable () -> Unit = { SettingsUpdateSection() },
) {
    // Reports the screen as shown whenever it is displayed before its state is ready.
    LaunchedEffect(state.isReady) {
        // The effect restarts only when isReady changes, so turning ready sends nothing and Shown
        // is not repeated while it stays false.
        if (!state.isReady) onAction(SettingsAction.Shown)
    }
    AppSurface(
        modifier = modifier.fillMaxSize(),
        color = AppTheme.colors.background,
        shape = RectangleShape,
    ) { settingsContentBox(state, onAction, updates) }
}
