/*
 * Shows the optimizer screen by collecting the view model's state with lifecycle awareness and
 * passing it to CalculatorContent. Each action reaches the view model first, and a keyed effect
 * consumes a pending handoff when the caller accepts the navigation request id.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.selsalin.dostuff.presentation.navigation.Destination
import org.koin.compose.viewmodel.koinViewModel

/** Optimizer screen content. */
@Composable
fun CalculatorScreen(
    onNavigate: (Destination, String?) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CalculatorViewModel = koinViewModel(),
    navigationRequestId: Long = 0L,
    consumeNavigationRequest: (Long) -> Boolean = { true },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect reruns whenever the id changes; with the default callback, which returns true,
    // every new id triggers ConsumeHandoff.
    LaunchedEffect(navigationRequestId) {
        if (consumeNavigationRequest(navigationRequestId)) {
            viewModel.onAction(CalculatorAction.ConsumeHandoff)
        }
    }
    // Remembered so the lambda keeps one identity across recompositions until viewModel or
    // onNavigate changes.
    val onAction = remember(viewModel, onNavigate) {
        { action: CalculatorAction ->
            viewModel.onAction(action)
            // The "Open in stuff" CTA also navigates to the stuff destination.
            if (action == CalculatorAction.OpenInStuff) {
                // Navigation runs only after the view model has handled OpenInStuff.
                onNavigate(Destination.STUFF, null)
            }
        }
    }
    CalculatorContent(state = state, onAction = onAction, modifier = modifier)
}
