/*
 * Binds the jets view model's state to JetsContent and, when a navigation request carries a build
 * id, sends a LoadBuild action to the view model.
 */
package fr.selsalin.dostuff.presentation.page.jets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun JetsScreen(
    openBuildId: String? = null,
    modifier: Modifier = Modifier,
    viewModel: JetsViewModel = koinViewModel(),
    navigationRequestId: Long = 0L,
    consumeNavigationRequest: (Long) -> Boolean = { true },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Reruns whenever the build id or request id changes; a false result from
    // consumeNavigationRequest skips loading, while the default always loads.
    LaunchedEffect(openBuildId, navigationRequestId) {
        if (consumeNavigationRequest(navigationRequestId)) {
            openBuildId?.let { viewModel.onAction(JetsAction.LoadBuild(it)) }
        }
    }

    JetsContent(state = state, onAction = viewModel::onAction, modifier = modifier)
}
