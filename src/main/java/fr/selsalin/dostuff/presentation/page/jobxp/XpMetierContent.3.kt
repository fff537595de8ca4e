package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.domain.model.jobxp.PlanStatus

// Result pane of the job XP screen: shows a notice or the leveling plan results depending on the
// selected profession and the plan status.
@Composable
private fun ResultPane(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit, onOpenSettings: () -> Unit) {
    // Copied into a local so the null check below smart-casts it for the status branches.
    val plan = state.plan
    when {
        state.selectedProfession == null ->
            CenteredNotice("Choisis un métier pour voir comment le monter au mieux.", Modifier.fillMaxSize())

        // Reached only once a profession is selected, so a missing plan shows the loading notice.
        plan == null ->
            CenteredNotice("Chargement des métiers...", Modifier.fillMaxSize())

        plan.status == PlanStatus.NOT_CRAFTABLE ->
            CenteredNotice(
                "Ce métier se monte à la forgemagie ou à l'élevage, pas au craft. Le plan ne s'applique pas ici.",
                Modifier.fillMaxSize(),
            )

        // Any status not matched above falls through to the full results.
        plan.status == PlanStatus.TARGET_NOT_ABOVE_CURRENT ->
            CenteredNotice("Choisis un niveau visé plus haut que le niveau actuel.", Modifier.fillMaxSize())

        else -> PlanResults(state, onAction, onOpenSettings)
    }
}
