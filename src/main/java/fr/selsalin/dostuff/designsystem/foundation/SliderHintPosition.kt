package fr.selsalin.dostuff.designsystem.foundation

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Positions the slider hint popup aligned with the start edge of [anchorBounds] (left in LTR,
 * right in RTL), while staying inside the window: clamped on the sides, and pushed BELOW the
 * anchor if there's no room above. Pure geometry, no theme/visual dependency.
 */
internal class SliderHintPosition(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val unclampedX = if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.left
        } else {
            // In RTL, the popup's right edge lines up with the anchor's right edge.
            anchorBounds.right - popupContentSize.width
        }
        val preferredY = anchorBounds.top - gap - popupContentSize.height
        // Below the anchor is used only when the popup would cross the window's top. Whether it
        // fits below is left to the clamp.
        val y = if (preferredY >= 0) preferredY else anchorBounds.bottom + gap

        // coerceAtLeast keeps the range valid when the popup is wider than the window. In that
        // case x pins to 0. For example, with window 400, popup 120 and anchor at 350, x becomes
        // 280.
        val x = unclampedX.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val clampedY = y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, clampedY)
    }
}
