/*
 * Collects the view model's state and renders it through XpMetierContent, routing user actions
 * back to the view model.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun XpMetierScreen(
    modifier: Modifier = Modifier,
    viewModel: XpMetierViewModel = koinViewModel(),
    onOpenSettings: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on viewModel, so recompositions reuse one lambda instance unless the view model
    // changes.
    val onAction = remember(viewModel) {
        { action: XpMetierAction ->
            viewModel.onAction(action)
        }
    }

    XpMetierContent(
        state = state,
        onAction = onAction,
        modifier = modifier,
        onOpenSettings = onOpenSettings
    )
}
