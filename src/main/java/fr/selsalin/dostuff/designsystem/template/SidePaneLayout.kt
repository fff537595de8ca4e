package fr.selsalin.dostuff.designsystem.template

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider

// Pane width as a fraction of the window, clamped so it stays readable on small windows and
// doesn't swallow the content on wide ones.
private val SidePaneMinWidth = 285.dp
private val SidePaneMaxWidth = 480.dp

/**
 * A left pane beside a main content area. Renders [pane] and [content] side by side with a
 * vertical divider between them; the pane width adapts via a percentage of the available width,
 * clamped to readable bounds. Pane and content are slots, never hardcoded here.
 */
@Composable
fun SidePaneLayout(
    pane: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Takes 30% of the available width, clamped: 1200dp gives 360dp, 800dp gives 285dp, 2000dp
        // gives 480dp. Below 285dp the pane keeps its minimum and the content gets what is left.
        val paneWidth = (maxWidth * 0.3f).coerceIn(SidePaneMinWidth, SidePaneMaxWidth)
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.width(paneWidth).fillMaxHeight()) { pane() }
            AppVerticalDivider()
            // Weight gives the content whatever width remains after the fixed pane and the
            // divider.
            Box(Modifier.weight(1f).fillMaxHeight()) { content() }
        }
    }
}
