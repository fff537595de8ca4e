/*
 * Connects the builds page to its view model. State flows down into BuildsContent, user actions go
 * back through onAction, and one-off effects are collected and turned into navigation callbacks or
 * URL opens.
 */
package fr.selsalin.dostuff.presentation.page.builds

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.selsalin.dostuff.presentation.navigation.Destination
import io.github.oshai.kotlinlogging.KotlinLogging
import org.koin.compose.viewmodel.koinViewModel

private val logger = KotlinLogging.logger {}

@Composable
fun BuildsScreen(
    onNavigate: (Destination, String?) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: BuildsViewModel = koinViewModel(),
) {
    // Collection follows the lifecycle, so state updates are only read while the screen is at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current

    // Keyed on the view model, so collection restarts only when a different instance is passed,
    // and stops when the screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is BuildsEffect.Navigate -> onNavigate(effect.destination, effect.buildId)
                // A machine without a browser throws here; logged, so the page keeps collecting.
                is BuildsEffect.OpenUrl -> runCatching { uriHandler.openUri(effect.url) }
                    .onFailure { logger.warn(it) { "Could not open ${effect.url}" } }
            }
        }
    }

    BuildsContent(
        state = state,
        onAction = viewModel::onAction,
        modifier = modifier,
    )
}
