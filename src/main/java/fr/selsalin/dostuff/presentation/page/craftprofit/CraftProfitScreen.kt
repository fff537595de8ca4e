package fr.selsalin.dostuff.presentation.page.craftprofit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel

/**
 * Rentabilité de craft. Envoie un `Tick` à la vue-modèle chaque minute tant que l'écran
 * est affiché.
 */
@Composable
fun CraftProfitScreen(
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CraftProfitViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Un Tick par minute tant que l'écran est composé.
    LaunchedEffect(viewModel) {
        while (true) {
            // The first Tick comes one minute after display, not immediately.
            delay(60_000)
            viewModel.onAction(CraftProfitAction.Tick)
        }
    }

    CraftProfitContent(
        state = state,
        onAction = viewModel::onAction,
        onOpenSettings = onOpenSettings,
        modifier = modifier,
    )
}
