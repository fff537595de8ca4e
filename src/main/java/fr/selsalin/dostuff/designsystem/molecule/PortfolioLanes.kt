/*
 * Draws a list of portfolio lanes as a vertical stack of rows. Each row has three parts: a
 * fixed-width name, a gauge that fills the remaining width, and a fixed-width note. The done flag
 * switches the name and gauge colours, and row gaps come from theme spacing. An empty list
 * produces an empty full-width column.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppLevelGauge
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
fun PortfolioLanes(
    lanes: List<PortfolioLane>,
    modifier: Modifier = Modifier,
) {
    // Theme colours are read once here and shared by every row below.
    val c = AppTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
    ) {
        // Rows are composed eagerly and in list order, so a long list composes every lane at once.
        lanes.forEach { lane ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed width makes every gauge start at the same horizontal position, and a
                // single line keeps row heights equal.
                AppText(
                    text = lane.name,
                    modifier = Modifier.width(NameWidth),
                    style = AppTheme.typography.code,
                    // atténué quand le domaine est terminé
                    color = if (lane.isDone) c.contentSubtle else c.contentMuted,
                    maxLines = 1,
                )
                // The weight gives the gauge whatever is left after the two fixed columns and the
                // two gaps. In a 400dp row, that is 400 − 132 − 120 − 2 × small.
                AppLevelGauge(
                    ratio = lane.ratio,
                    // terminé → trace `outline` ; sinon accent
                    colour = if (lane.isDone) c.outline else c.accent,
                    modifier = Modifier
                        .weight(1f)
                        .height(LaneHeight),
                )
                // The column keeps its width even when the note is null, so the gauges still end
                // at the same position in every row.
                AppText(
                    // lane.note est nullable (String?) → on retombe sur ""
                    text = lane.note ?: "",
                    modifier = Modifier.width(NoteWidth),
                    style = AppTheme.typography.code,
                    // l'annotation se lit toujours en couleur `success`
                    color = c.success,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Largeur fixe de la colonne nom (alignement vertical des jauges). */
private val NameWidth = 132.dp

/** Hauteur de la jauge d'une ligne portefeuille. */
private val LaneHeight = 10.dp

/** Largeur de la colonne d'annotation. */
private val NoteWidth = 120.dp
