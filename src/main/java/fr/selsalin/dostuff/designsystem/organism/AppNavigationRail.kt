/*
 * Builds a vertical side navigation rail whose width animates between a collapsed and an expanded
 * value, plus a padded divider for separating rail entries. The rail stacks the header, content
 * and footer in one column. A weighted inner column pushes the footer to the bottom, and a
 * vertical divider sits after the column on its right edge.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
fun AppNavigationRail(
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    collapsedWidth: Dp = 56.dp,
    expandedWidth: Dp = 216.dp,
    header: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // The width animates from its current value toward the new target whenever expanded changes,
    // using the theme's duration and easing. With the defaults, setting expanded to true animates
    // toward 216.dp.
    val width by animateDpAsState(
        targetValue = if (expanded) expandedWidth else collapsedWidth,
        animationSpec = tween(
            durationMillis = AppTheme.motion.normalMillis,
            easing = AppTheme.motion.emphasizedEasing,
        ),
        label = "AppNavigationRailWidth",
    )

    Row(modifier = modifier.fillMaxHeight()) {
        Column(
            modifier = Modifier
                .width(width)
                .fillMaxHeight()
                .background(colors.surface)
                .padding(horizontal = spacing.small, vertical = spacing.medium),
            verticalArrangement = Arrangement.spacedBy(spacing.extraSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            content()
            // weight(1f) gives this column all height left after the header and content, so
            // Arrangement.Bottom pins the footer to the rail's bottom. Without the weight, the
            // footer would sit directly under the content.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
            ) {
                footer()
            }
        }
        // The divider lies outside the animated column, so it follows the column's right edge as
        // the width changes.
        AppVerticalDivider(color = colors.outlineVariant)
    }
}

@Composable
fun NavigationRailSeparator() {
    val spacing = AppTheme.spacing
    AppDivider(
        modifier = Modifier.padding(
            horizontal = spacing.small,
            vertical = spacing.extraSmall,
        ),
    )
}
