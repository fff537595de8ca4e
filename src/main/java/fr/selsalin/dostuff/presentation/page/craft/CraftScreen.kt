/*
 * Shows the craft page by collecting the view model's state, passing it to CraftContent along with
 * the view model's action handler, and sending a periodic tick while the screen is composed.
 */
package fr.selsalin.dostuff.presentation.page.craft

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun CraftScreen(
    modifier: Modifier = Modifier,
    viewModel: CraftViewModel = koinViewModel(),
    onOpenSettings: () -> Unit = {},
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Sends a tick to the view model once a minute while the screen is shown.
    LaunchedEffect(viewModel) {
        while (true) {
            // The delay comes before the first tick, so the first tick arrives one minute after
            // the screen appears.
            delay(60_000L)
            viewModel.onAction(CraftAction.Tick)
        }
    }

    CraftContent(
        state = state,
        onAction = viewModel::onAction,
        modifier = modifier,
        onOpenSettings = onOpenSettings,
    )
}
