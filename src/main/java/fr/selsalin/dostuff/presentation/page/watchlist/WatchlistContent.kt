/*
 * Renders the watchlist page by reusing the encyclopedia screen whole, passing through its state,
 * action callback and modifier, and adding only a fixed boolean flag.
 */
package fr.selsalin.dostuff.presentation.page.watchlist

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaAction
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaContent
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaUiState

@Composable
fun WatchlistContent(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The trailing positional true fills EncyclopediaContent's fourth parameter, which Kotlin
    // allows because every named argument before it is in its own position.
    EncyclopediaContent(
        state = state,
        onAction = onAction,
        modifier = modifier,
        true,
    )
}
