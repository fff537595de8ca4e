/*
 * Shows the stuff page by collecting the view model's state in a lifecycle-aware way and passing
 * it to StuffContent, once per navigation request forwarding an optional build to open to the view
 * model.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun StuffScreen(
    openBuildId: String? = null,
    modifier: Modifier = Modifier,
    viewModel: StuffViewModel = koinViewModel(),
    navigationRequestId: Long = 0L,
    consumeNavigationRequest: (Long) -> Boolean = { true },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keying on the request id reruns the effect even when the same build id is requested again.
    LaunchedEffect(openBuildId, navigationRequestId) {
        // The default callback accepts every request.
        if (consumeNavigationRequest(navigationRequestId)) {
            if (openBuildId != null) {
                viewModel.onAction(StuffAction.LoadBuild(openBuildId))
            }
            // Sent for every accepted request, even when no build id is given.
            viewModel.onAction(StuffAction.ConsumeHandoff)
        }
    }

    StuffContent(
        state = state,
        onAction = viewModel::onAction,
        modifier = modifier,
    )
}
