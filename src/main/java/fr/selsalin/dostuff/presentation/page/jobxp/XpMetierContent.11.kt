package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppOptionalNumberField
import fr.selsalin.dostuff.domain.model.jobxp.LevelingPlan
import fr.selsalin.dostuff.domain.model.jobxp.PlanIngredient
import fr.selsalin.dostuff.domain.model.jobxp.PlanSegment
import fr.selsalin.dostuff.domain.model.jobxp.PlanTrip
import fr.selsalin.dostuff.domain.model.jobxp.TripCraft

// ----------------------------------------------------------------------------
// Controles
// ----------------------------------------------------------------------------

/** Champ "Budget max / ressource" : vide = illimite, borne a 0..1 000 000. */
@Composable
private fun ControlsMaxField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // The field shows the value from state and sends each edit as an action, so the displayed
    // value only changes once the state does.
    AppOptionalNumberField(
        value = state.maxPerResource,
        onValueChange = { onAction(XpMetierAction.SetMaxPerResource(it)) },
        placeholder = "illimité",
        range = 0..1_000_000,
    )
}

// ----------------------------------------------------------------------------
// Etat "plan calcule" : onglets + contenu
// ----------------------------------------------------------------------------

/** Capture du niveau courant demandee depuis les resultats du plan. */
private fun planResultsCapture(onAction: (XpMetierAction) -> Unit): (Int) -> Unit = {
    onAction(XpMetierAction.Capture(it))
}

/** Contenu de la section du plan. */
private fun planSectionBody(plan: LevelingPlan, state: XpMetierUiState): @Composable () -> Unit = {
    PlanBody(plan, state)
}

/** Contenu de la section des ressources. */
private fun resourcesSectionBody(plan: LevelingPlan, state: XpMetierUiState): @Composable () -> Unit = {
    ResourcesBody(plan, state)
}

/** Carte d'un segment du plan, en pleine largeur. */
private fun segmentCard(state: XpMetierUiState): @Composable (PlanSegment) -> Unit = {
    SegmentCard(it, state, Modifier.fillMaxWidth())
}

/** Cartes des crafts d'un voyage, a largeur de carte. */
private fun tripCraftCards(state: XpMetierUiState): @Composable FlowRowScope.(PlanTrip) -> Unit = { trip ->
    trip.crafts.forEach { craft ->
        TripCraftCard(craft, state, Modifier.width(cardWidth()))
    }
}

/** Carte d'une ressource a acheter, en pleine largeur. */
private fun ingredientCard(state: XpMetierUiState): @Composable (PlanIngredient) -> Unit = {
    IngredientCard(it, state, Modifier.fillMaxWidth())
}

/** Cartes des ressources d'un voyage, a largeur de carte. */
private fun tripIngredientCards(state: XpMetierUiState): @Composable FlowRowScope.(PlanTrip) -> Unit = { trip ->
    trip.ingredients.forEach { ingredient ->
        IngredientCard(ingredient, state, Modifier.width(cardWidth()))
    }
}

// ----------------------------------------------------------------------------
// Grille de cartes
// ----------------------------------------------------------------------------

private fun <T> LazyGridScope.cardGridContent(entries: List<T>, card: @Composable (T) -> Unit) {
    // Each entry fills one grid cell, and an empty list adds no cells. No key is given, so cells
    // are matched by position and a reordered list hands a cell's state to another entry.
    gridItems(entries) { card(it) }
}

// ----------------------------------------------------------------------------
// Liste des voyages de l'onglet "Voyages".
// ----------------------------------------------------------------------------

private fun LazyListScope.voyageTripItems(
    trips: List<PlanTrip>,
    cards: @Composable FlowRowScope.(PlanTrip) -> Unit,
) {
    // Keys must be unique among the trips, so two trips with the same index make the list throw.
    // Keying by index keeps each row's state with its trip when the list changes. Each trip gets
    // one FlowRow, which wraps its cards onto new lines when they no longer fit the width.
    items(trips, key = { it.index }) { trip ->
        FlowRow { cards(trip) }
    }
}
