package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.jobxp.PlanSegment

// Content of a segment card: its icon, name, level range,
// crafts count, experience and kamas totals.
@Composable
private fun ColumnScope.segmentCardContent(
    segment: PlanSegment,
    state: XpMetierUiState,
    name: String,
) {
    val theme = AppTheme

    Row(
        horizontalArrangement = Arrangement.spacedBy(theme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(
            bytes = state.iconOf(segment.resultId),
            contentDescription = name,
            size = theme.spacing.huge,
        )
        // Weight 1f gives the name only the width left after the icon, so a long name wraps within
        // two lines instead of squeezing the icon.
        AppText(
            text = name,
            modifier = Modifier.weight(1f),
            style = theme.typography.bodySmall,
            maxLines = 2,
        )
    }
    // Level range and crafts count share one muted line, joined by a middle dot.
    AppText(
        text = "${XpMetierLabels.levelRange(segment.levelFrom, segment.levelTo)} · x${XpMetierLabels.number(segment.crafts)}",
        style = theme.typography.labelSmall,
        color = theme.colors.contentMuted,
    )
    // SpaceBetween only spreads the texts because the row fills the width: experience sits at the
    // left edge, kamas at the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = "${XpMetierLabels.number(segment.experienceTotal)} XP",
            style = theme.typography.labelSmall,
            color = theme.colors.contentMuted,
        )
        AppText(
            text = XpMetierLabels.kamas(segment.kamasTotal),
            style = theme.typography.code,
            color = theme.colors.success,
        )
    }
}
