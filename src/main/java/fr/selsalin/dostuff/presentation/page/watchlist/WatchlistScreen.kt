package fr.selsalin.dostuff.presentation.page.watchlist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * The watchlist screen: collects the [EncyclopediaViewModel] state and renders
 * it through [WatchlistContent].
 */
@Composable
fun WatchlistScreen(
    modifier: Modifier = Modifier,
    // Keyed instance, distinct from the default unkeyed one.
    viewModel: EncyclopediaViewModel = koinViewModel(key = "watchlist")
) {
    // Collection pauses while the screen's lifecycle is below STARTED, so a hidden watchlist stops
    // collecting state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Actions go back to the same keyed instance whose state is shown.
    WatchlistContent(state = state, onAction = viewModel::onAction, modifier = modifier)
}
