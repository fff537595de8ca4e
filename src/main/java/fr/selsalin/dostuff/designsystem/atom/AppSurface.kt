package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The design-system surface primitive: a clipped, optionally bordered and
 * elevated panel that provides [content]'s slot with
 * [AppTheme.colors.content] as the default content color.
 *
 * Every default comes from [AppTheme] tokens or fixed values.
 *
 * @param color the fill; defaults to the `surface` token
 * @param contentColor the default content color provided to [content]
 * @param shape the outline — clip, fill and border all follow it
 * @param borderColor paints a border when non-null
 * @param borderWidth the border thickness (default 1dp)
 * @param elevation the shadow elevation (defaults to flat)
 * @param contentAlignment how [content] aligns inside the panel (default top-start)
 */
@Composable
fun AppSurface(
    modifier: Modifier = Modifier,
    color: Color = AppTheme.colors.surface,
    contentColor: Color = AppTheme.colors.content,
    shape: Shape = AppTheme.shapes.medium,
    borderColor: Color? = null,
    borderWidth: Dp = 1.dp,
    elevation: Dp = AppTheme.elevation.none,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.() -> Unit,
) {
    // Order matters: the shadow comes before the clip so the clip does not cut it away, and the
    // caller's modifier goes first so its size and padding sit outside the shadow. The border
    // follows the background so it paints on top of the fill.
    val surfaceModifier = modifier
        .shadow(elevation = elevation, shape = shape)
        .clip(shape)
        .background(color, shape)
        .let {
            // borderWidth has no effect unless borderColor is set.
            if (borderColor != null) it.border(borderWidth, borderColor, shape) else it
        }

    // Material3 text and icons inside content default to contentColor through this local.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Box(
            modifier = surfaceModifier,
            contentAlignment = contentAlignment,
            content = content,
        )
    }
}
