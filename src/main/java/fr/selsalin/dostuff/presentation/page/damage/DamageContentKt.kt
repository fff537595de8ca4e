package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.theme.AppIcons

@Composable
private fun PanelHeader(state: DamageUiState, onAction: (DamageAction) -> Unit) = SourcesHeader(state, onAction)

@Composable
private fun HypothesisListHost(state: DamageUiState, onAction: (DamageAction) -> Unit) = HypothesesPane(state, onAction)

// Build menu callbacks: searching and loading a build are forwarded as damage actions.
private fun searchBuildsHandler(onAction: (DamageAction) -> Unit): (String) -> Unit =
    { onAction(DamageAction.SearchBuilds(it)) }

/**
 * Every call returns a new lambda, because nothing here is remembered.
 */
private fun loadBuildHandler(onAction: (DamageAction) -> Unit): (String) -> Unit =
    { onAction(DamageAction.LoadBuild(it)) }

/**
 * Passes state and onAction to SourceControls unchanged.
 */
@Composable
private fun PanelControls(state: DamageUiState, onAction: (DamageAction) -> Unit) = SourceControls(state, onAction)

private fun setOrderHandler(onAction: (DamageAction) -> Unit): (SourceOrder) -> Unit =
    { onAction(DamageAction.SetOrder(it)) }

private fun setViewHandler(onAction: (DamageAction) -> Unit): (SourceView) -> Unit =
    { onAction(DamageAction.SetView(it)) }

// Toggle callbacks that intentionally ignore the new value.
private val sourcesPaneToggle: (Boolean) -> Unit = {}

private val sourcesGridToggle: (Boolean) -> Unit = {}

// Action slot of the report status message that triggers a synchronization.
@Composable
private fun RowScope.SynchronizeAction(onAction: (DamageAction) -> Unit) {
    // remember(onAction) keeps one click lambda across recompositions while onAction stays the
    // same, so the button is not handed a new callback every time; a different onAction builds a
    // new one.
    AppSecondaryButton(
        "Synchroniser",
        remember(onAction) { { onAction(DamageAction.Synchronize) } },
        icon = AppIcons.refresh,
    )
}

// Action slot of the report error message that dismisses the error.
@Composable
private fun RowScope.DismissErrorAction(onAction: (DamageAction) -> Unit) {
    // Keyed on onAction like the synchronize button, so the dismiss callback is rebuilt only when
    // the action handler changes.
    AppIconButton(
        AppIcons.close,
        "Fermer",
        remember(onAction) { { onAction(DamageAction.DismissError) } },
    )
}
