package fr.selsalin.dostuff.presentation.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/**
 * Update screen showing the current update and forwarding user actions to [viewModel].
 * It closes back through [onClose].
 */
@Composable
fun UpdateScreen(
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
    viewModel: UpdateViewModel = koinViewModel(),
) {
    // Collection follows the lifecycle, so state is only read while the screen is at least
    // started, not in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    UpdateContent(
        state = state.update,
        onAction = viewModel::onAction,
        modifier = modifier,
        onClose = onClose,
    )
}
