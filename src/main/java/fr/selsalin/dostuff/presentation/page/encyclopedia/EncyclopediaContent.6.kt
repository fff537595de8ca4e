package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.SlotAction
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.presentation.figure.AnimatedFigure
import fr.selsalin.dostuff.presentation.page.watchlist.WatchlistTableContent

// Popup of appearance types, shown only while that panel is open; dismissing closes the panel.
@Composable
private fun AppearanceTypesPanel(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    openPanel: MutableState<OpenPanel?>,
) {
    // Any other open panel, or none, renders nothing here.
    if (openPanel.value == OpenPanel.AppearanceTypes) {
        // The dismiss lambda is remembered with no key, so the popup gets the same instance on
        // every recomposition. It keeps writing to the openPanel passed in on first composition.
        AppearanceTypePopup(state, onAction, onDismiss = remember { { openPanel.value = null } })
    }
}

@Composable
private fun WatchlistTable(
    state: EncyclopediaUiState,
    entries: List<Any>,
    select: (Any) -> Unit,
    onAction: (EncyclopediaAction) -> Unit,
) = WatchlistTableContent(state, entries, select, onAction)

// Dispatches the removal action for the given id, if there is one.
private fun removeFromWatchlist(
    onAction: (EncyclopediaAction) -> Unit,
    id: String,
) = EncyclopediaLabels.actionForRemoving(id)?.let(onAction) ?: Unit

private fun followActions(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    id: Int,
): List<SlotAction> {
    // Followed state is read when the actions are built. The click sends its negation, so label
    // and action always agree, and a stale list toggles from the state it was built with.
    val followed = id in state.followedItemIds
    return listOf(
        SlotAction(
            label = if (followed) "Retirer des objets suivis" else "Ajouter aux objets suivis",
            onClick = { onAction(EncyclopediaAction.SetFollowed(id, !followed)) },
        ),
    )
}

// Figure of the selected appearance, described by the appearance name for accessibility.
@Composable
private fun AppearanceFigure(
    figure: Figure,
    state: EncyclopediaUiState,
) = AnimatedFigure(
    figure = figure,
    modifier =
        Modifier
            .fillMaxSize()
            .testTag("encyclopedia-appearance-figure")
            .semantics {
                // With no appearance detail loaded, the figure gets an empty description rather
                // than a null one.
                contentDescription = state.appearanceDetail?.name.orEmpty()
            },
    portraitFallback = { AppPlaceholderPortrait(modifier = Modifier.fillMaxSize()) },
)

// Error banner: the message and a button that dismisses the error.
@Composable
private fun BoxScope.ErrorBanner(
    message: String,
    onAction: (EncyclopediaAction) -> Unit,
) {
    Row(
        modifier =
            Modifier.padding(
                start = AppTheme.spacing.medium,
                top = AppTheme.spacing.extraSmall,
                end = AppTheme.spacing.extraSmall,
                bottom = AppTheme.spacing.extraSmall,
            ),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = message,
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.danger,
        )
        // Keyed on onAction so the click lambda is rebuilt only when the handler changes. It stays
        // stable across recompositions otherwise.
        AppIconButton(
            icon = AppIcons.close,
            contentDescription = "Masquer l'erreur",
            onClick = remember(onAction) { { onAction(EncyclopediaAction.ErrorDismissed) } },
            tint = AppTheme.colors.danger,
        )
    }
}
