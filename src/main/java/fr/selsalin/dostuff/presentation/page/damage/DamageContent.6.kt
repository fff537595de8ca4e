package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppProgressIndicator
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.boardWidth
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability

// Lays out the encyclopedia and build status messages, then the report content
// (grid of sources or the selected source), followed by any error message.
@Composable
private fun ReportPane(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    // The grid spans the full width; a single source keeps the board width.
    val isGrid = state.view == SourceView.GRID
    Column(
        modifier = if (isGrid) Modifier.fillMaxWidth() else Modifier.width(boardWidth),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Branch order sets priority: encyclopedia state hides every build message, and loading is
        // only shown once a build exists.
        when {
            state.availability is EncyclopediaAvailability.Absent ->
                StatusMessage(
                    body = "Les sorts et les armes viennent du cache local. Remplis-le une fois, puis tout se calcule hors ligne.",
                    tone = StatusTone.Info,
                    title = "L'encyclopédie n'a pas encore été remplie",
                    action = { absentEncyclopediaAction(onAction) },
                )

            state.availability is EncyclopediaAvailability.Filling ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                ) {
                    AppProgressIndicator()
                    AppText("L'encyclopédie se remplit.", style = AppTheme.typography.bodyMedium)
                }

            // Must stay above the plain no-build case, which would otherwise also catch an empty
            // saved list and offer a choice of nothing.
            !state.hasBuild && state.savedBuilds.isEmpty() ->
                StatusMessage(
                    body = "Choisis un build enregistré ci-dessus, ou construis-en un sur la page Stuff puis reviens ici.",
                    tone = StatusTone.Info,
                    title = "Aucun build à analyser",
                )

            !state.hasBuild -> ChooseInvitation()

            state.isLoading -> AppProgressIndicator()

            // Outside the grid, a null selection renders nothing here.
            isGrid -> SourcesGrid(state, onAction)

            else -> state.selected?.let { Report(it, state, onAction) }
        }
        // Rendered after whichever branch matched, so an error shows alongside the content instead
        // of replacing it.
        state.errorMessage?.let { message ->
            StatusMessage(body = message, tone = StatusTone.Error, action = { errorAction(onAction) })
        }
    }
}
