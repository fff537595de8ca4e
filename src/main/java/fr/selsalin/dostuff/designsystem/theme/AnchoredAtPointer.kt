package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// A popup window anchored at the pointer position, clamped so the popup stays fully inside
// the window. [anchor] holds the pointer coordinates relative to the anchor bounds, in pixels.
internal class AnchoredAtPointer(private val anchor: Rect) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // With window width 800 and popup width 200, a pointer at 750 gives x = 600. A popup wider
        // than the window gets bound 0 instead of a negative one, which would make coerceIn throw.
        val x = (anchorBounds.left + anchor.left.toInt())
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        // The same clamping applies vertically, using heights.
        val y = (anchorBounds.top + anchor.top.toInt())
            .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}
