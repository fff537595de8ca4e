package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGridScrollbar
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.jobxp.LevelingPlan

/**
 * Deux affichages possibles.
 *
 * Complet : la vue voyages.
 * Dégradé : sans voyage, la liste des ressources est donnée telle quelle.
 */
@Composable
private fun ResourcesBody(plan: LevelingPlan, state: XpMetierUiState) {
    val viseLevel = state.liveLevel
    when {
        // With no trips at all, the raw ingredient list is shown and the live level is never used,
        // so nothing is hidden here.
        plan.trips.isEmpty() -> CardGrid(plan.ingredients) { ingredient ->
            ResourceCard(ingredient = ingredient, expeditions = state.expeditions)
        }
        else -> {
            // Les voyages quittent l'affichage dès que le niveau
            // en jeu a atteint leur cible.
            val trips = if (viseLevel == null) {
                plan.trips
            } else {
                // Strict comparison: a trip ending exactly at the live level counts as done. With
                // a live level of 50, trips ending at 40, 50 and 60 leave only the one ending at
                // 60.
                plan.trips.filter { it.levelTo > viseLevel }
            }

            // Reached only when every trip is already done, unlike an empty plan, which shows
            // ingredients.
            if (trips.isEmpty()) {
                CenteredNotice("Niveau visé atteint. Il ne reste rien à crafter.", Modifier.fillMaxSize())
            } else {
                VoyageList(trips = trips) { trip ->
                    TripCard(trip = trip, liveLevel = state.liveLevel)
                }
            }
        }
    }
}

/** Grille de cartes. */
@Composable
private fun <T> CardGrid(
    entries: List<T>,
    card: @Composable (T) -> Unit,
) {
    // The same state drives the grid, the veil and the scrollbar so all three follow one scroll
    // position.
    val gridState = rememberLazyGridState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(cardWidth().dp),
            state = gridState,
            modifier = Modifier
                .fillMaxSize()
                .scrollVeil(gridState),
            contentPadding = PaddingValues(AppTheme.spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) { items(items = entries) { entry -> card(entry) } }
        // Placed after the grid so it is drawn over it.
        AppGridScrollbar(state = gridState, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
