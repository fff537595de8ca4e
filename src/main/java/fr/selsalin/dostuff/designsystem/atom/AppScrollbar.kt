/*
 * Wraps Compose Desktop's vertical and horizontal scrollbars so that every variant gets one
 * shared, theme-based look. Each public composable takes a ScrollState, LazyListState or
 * LazyGridState and turns it into an adapter with rememberScrollbarAdapter. It then passes that
 * adapter, along with the caller's modifier and scrollbarStyle(), to the library scrollbar.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Scrollbar verticale habillée aux tokens. */
@Composable
fun AppScrollbar(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    // The adapter is remembered, so recompositions reuse it for the same state.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
        style = scrollbarStyle(),
    )
}

/**
 * Horizontal counterpart for a plain ScrollState, with the same token style.
 */
@Composable
fun AppHorizontalScrollbar(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    HorizontalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
        style = scrollbarStyle(),
    )
}

/**
 * Overload for virtualized lists; Kotlin picks it over the ScrollState version by the argument's
 * type.
 */
@Composable
fun AppScrollbar(
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(listState),
        modifier = modifier,
        style = scrollbarStyle(),
    )
}

/** Scrollbar verticale habillée aux tokens, pour les grilles virtualisées. */
@Composable
fun AppGridScrollbar(
    gridState: LazyGridState,
    modifier: Modifier = Modifier,
) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(gridState),
        modifier = modifier,
        style = scrollbarStyle(),
    )
}

@Composable
private fun scrollbarStyle(): ScrollbarStyle {
    val colors = AppTheme.colors
    // A 28dp minimal height keeps the thumb grabbable on very long content. Hover transitions
    // reuse the theme's normal motion duration, switching from outline to contentSubtle.
    return ScrollbarStyle(
        minimalHeight = 28.dp,
        thickness = 8.dp,
        shape = AppTheme.shapes.pill,
        hoverDurationMillis = AppTheme.motion.normalMillis,
        unhoverColor = colors.outline,
        hoverColor = colors.contentSubtle,
    )
}
