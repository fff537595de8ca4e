package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppProgressIndicator
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability

// Displays the progress of a filling availability: a centred column with a
// progress indicator and a short status line.
@Composable
private fun FillingProgress(availability: EncyclopediaAvailability) {
    // A safe cast, so any other availability yields null and the status line falls back to the
    // generic text instead of throwing.
    val filling = availability as? EncyclopediaAvailability.Filling
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppTheme.spacing.section),
        verticalArrangement = Arrangement.spacedBy(
            AppTheme.spacing.medium,
            Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppProgressIndicator()
        // A known total shows counts, e.g. "12 / 40 items"; an unknown total or a non-Filling
        // availability shows the generic text.
        AppText(
            text = if (filling?.itemsExpected == null) {
                "Récupération en cours…"
            } else {
                "${filling.itemsRead} / ${filling.itemsExpected} items"
            },
            style = AppTheme.typography.bodyMedium,
            color = AppTheme.colors.contentMuted,
        )
    }
}
