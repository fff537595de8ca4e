package fr.selsalin.dostuff.designsystem.foundation

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * A [CornerSize] equal to another corner size, reduced by [inset] and never below 0. It resolves
 * at draw time against the real shape size.
 */
internal data class InsetCornerSize(
    private val outer: CornerSize,
    private val inset: Dp,
) : CornerSize {
    /**
     * Resolved at each draw, so percent-based outer corners follow the shape size. Example: an 8dp
     * corner at density 2 gives 16px − 4px = 12px.
     */
    override fun toPx(shapeSize: Size, density: Density) =
        (outer.toPx(shapeSize, density) - with(density) { inset.toPx() }).coerceAtLeast(0f)
}
