package fr.selsalin.dostuff.designsystem.foundation

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Distance between a frame ring and the level it frames. */
internal val frameInset = 2.dp

/** Stroke width of the beveled frame rings. */
internal val frameBorderWidth = 1.dp

/**
 * Composition local telling content whether it is rendered inside a framed box. Defaults to
 * `false` for free-standing use.
 */
@Suppress("CompositionLocalNaming")
internal val LocalInsideFramedBox: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The radius of the frame *rings* (the spaces between nested levels): the small shape of the
 * theme, applied at every depth.
 */
@get:Composable
@get:ReadOnlyComposable
internal val frameShape
    get() = AppTheme.shapes.small

/**
 * The inner content area of a frame — [frameShape] with its radius lowered by [frameInset], so it
 * runs parallel to (and just inside) the frame ring.
 */
@get:Composable
@get:ReadOnlyComposable
internal val frameInnerShape
    get() = frameShape.insetBy(frameInset)

/** Every corner of this shape shrunk by [inset] — a corner that would be 0 stays a square corner. */
private fun CornerBasedShape.insetBy(inset: Dp) =
    copy(
        topStart = InsetCornerSize(topStart, inset),
        topEnd = InsetCornerSize(topEnd, inset),
        bottomEnd = InsetCornerSize(bottomEnd, inset),
        bottomStart = InsetCornerSize(bottomStart, inset),
    )
