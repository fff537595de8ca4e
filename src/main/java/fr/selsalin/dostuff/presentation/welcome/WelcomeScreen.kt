package fr.selsalin.dostuff.presentation.welcome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/**
 * L'écran d'accueil branché sur son ViewModel Koin. La vue ne contient aucune logique : elle traduit
 * l'état en interface.
 */
@Composable
fun WelcomeScreen(
    modifier: Modifier = Modifier,
    viewModel: WelcomeViewModel = koinViewModel(),
) {
    // Collects only while the lifecycle is at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Every user action goes back through onAction.
    WelcomeContent(state, viewModel::onAction, modifier)
}
