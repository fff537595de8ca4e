package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/**
 * Feature entry point. It wires Koin and lifecycle-aware state collection and
 * delegates rendering to [DamageContent].
 */
@Composable
fun DamageScreen(
  openBuildId: String? = null,
  modifier: Modifier = Modifier,
  viewModel: DamageViewModel = koinViewModel(),
  navigationRequestId: Long = 0L,
  consumeNavigationRequest: (Long) -> Boolean = { true },
) {
  val state by viewModel.state.collectAsStateWithLifecycle()

  // The build and handoff are applied only if the navigation request is still unconsumed.
  LaunchedEffect(openBuildId, navigationRequestId) {
    // With the default callback every request counts as unconsumed, so each change of either key
    // reapplies the build.
    if (consumeNavigationRequest(navigationRequestId)) {
      openBuildId?.let { viewModel.onAction(DamageAction.LoadBuild(it)) }
      // This runs even when openBuildId is null, so the handoff is cleared without loading a
      // build.
      viewModel.onAction(DamageAction.ConsumeHandoff)
    }
  }

  DamageContent(state = state, onAction = viewModel::onAction, modifier = modifier)
}
