/*
 * Connects the encyclopedia view model, which Koin supplies by default, to the stateless content
 * composable, which receives each state snapshot and sends user actions back to onAction.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun EncyclopediaScreen(
    modifier: Modifier = Modifier,
    viewModel: EncyclopediaViewModel = koinViewModel()
) {
    // State is collected only while the lifecycle is active, so background updates are skipped.
    val state by viewModel.state.collectAsStateWithLifecycle()
    EncyclopediaContent(
        state = state,
        onAction = viewModel::onAction,
        modifier = modifier
    )
}
