/*
 * Collects the view model's state only while the lifecycle is active and passes it, with a stable
 * action callback, to the stateless settings content.
 */
package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/** Settings page, wired to its view model. */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keying on the view model keeps one callback instance across recompositions until the view
    // model itself changes.
    val onAction = remember(viewModel) { viewModel::onAction }
    SettingsContent(state, onAction, modifier, settingsScreenContent)
}
