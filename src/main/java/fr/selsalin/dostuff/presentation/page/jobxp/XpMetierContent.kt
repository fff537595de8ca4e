package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.template.SidePaneLayout
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Lays out the job-experience page: a background-filled column with an optional error
// banner, then a centred loading notice, or the side-pane layout once loaded.
@Composable
fun XpMetierContent(
    state: XpMetierUiState,
    onAction: (XpMetierAction) -> Unit,
    modifier: Modifier = Modifier,
    onOpenSettings: () -> Unit = {},
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier.fillMaxSize().background(colors.background),
    ) {
        // The banner appears only for a non-null message and sits above either state, so an error
        // can show while jobs are still loading.
        state.errorMessage?.let { message ->
            StatusMessage(
                text = message,
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
                tone = StatusTone.Error,
                actions = { xpMetierContentStatusRow(onAction) },
            )
        }
        if (!state.isLoaded) {
            // Weight 1 gives the notice whatever height the error banner leaves, so both stay on
            // screen without overlapping.
            CenteredNotice("Chargement des métiers...", Modifier.weight(1f))
        } else {
            // Weighted the same way, so the panes fill the height below any banner.
            SidePaneLayout(
                list = { xpMetierContentSidePaneList(state, onAction) },
                detail = { xpMetierContentSidePaneDetail(state, onAction, onOpenSettings) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
