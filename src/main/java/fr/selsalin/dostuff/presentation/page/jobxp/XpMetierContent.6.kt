package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.jobxp.LevelingPlan
import org.jetbrains.compose.resources.DrawableResource

/**
 * Panneau à titre : l'en-tête reste en haut, une ligne sous le titre trace sa séparation, et le
 * contenu occupe la place restante.
 */
@Composable
private fun TitledSection(
  title: String,
  icon: DrawableResource,
  modifier: Modifier = Modifier,
  body: @Composable () -> Unit,
) {
  Column(modifier = modifier) {
    SectionHeader(title, icon)
    Spacer(Modifier.height(AppTheme.spacing.hairline))
    AppDivider()
    // The body gets only the height left after the header, spacer and divider.
    Box(Modifier.weight(1f).fillMaxWidth()) { body() }
  }
}

/**
 * Le corps du plan : les segments en grille de cartes, ou les voyages s'il y en a. Seules les
 * entrées dont le niveau d'arrivée dépasse le niveau live restent affichées.
 */
@Composable
private fun PlanBody(plan: LevelingPlan, state: XpMetierUiState) {
  val live = state.liveLevel
  // When the plan has any trips, only trips are shown, even if all are filtered out; segments
  // appear only for plans with no trips.
  if (plan.trips.isEmpty()) {
    val segments =
      if (live == null) plan.segments else plan.segments.filter { it.levelTo > live }
    if (segments.isEmpty()) {
      CenteredNotice(
        text = "Niveau visé atteint. Il ne reste rien à crafter.",
        modifier = Modifier.fillMaxSize(),
      )
    } else {
      CardGrid(entries = segments) { segment -> SegmentCard(state, segment) }
    }
  } else {
    val trips = if (live == null) plan.trips else plan.trips.filter { it.levelTo > live }
    if (trips.isEmpty()) {
      CenteredNotice(
        text = "Niveau visé atteint. Il ne reste rien à crafter.",
        modifier = Modifier.fillMaxSize(),
      )
    } else {
      VoyageList(trips = trips) { trip -> TripCard(state, trip) }
    }
  }
}
