/*
 * Converts between Compose desktop window state (placement, position and size in dp) and the
 * domain WindowGeometry, and reports the usable area of each screen. toGeometry turns Compose
 * state into a geometry. toPosition, toPlacement and toSize each read one part of a geometry back
 * into Compose form. The fallback is a fixed floating size with no position. currentScreenBounds
 * reads AWT screen devices and does not depend on the conversions.
 */
package fr.selsalin.dostuff.app

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import fr.selsalin.dostuff.domain.model.ScreenBounds
import fr.selsalin.dostuff.domain.model.WindowGeometry
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/// Provides a bridge between Compose window state and domain geometry
object WindowGeometryBridge {

    /**
     * Null x and y make toPosition return PlatformDefault, so the system picks where the window
     * goes.
     */
    private val Fallback = WindowGeometry(
        x = null,
        y = null,
        width = 1180,
        height = 760,
        isMaximized = false
    )

    val fallback: WindowGeometry get() = Fallback

    fun toGeometry(
        placement: WindowPlacement,
        position: WindowPosition,
        size: DpSize
    ): WindowGeometry {
        // An unspecified position becomes null coordinates, which toPosition turns back into
        // PlatformDefault.
        val isPositioned = position.isSpecified
        // Widths and heights are rounded and then held at 1 or more, so a 0.4 dp width rounds to 0
        // and is stored as 1.
        return WindowGeometry(
            x = if (isPositioned) position.x.value.roundToInt() else null,
            y = if (isPositioned) position.y.value.roundToInt() else null,
            width = size.width.value.roundToInt().coerceAtLeast(1),
            height = size.height.value.roundToInt().coerceAtLeast(1),
            isMaximized = placement == WindowPlacement.Maximized
        )
    }

    fun toPosition(geometry: WindowGeometry): WindowPosition {
        val x = geometry.x
        val y = geometry.y
        // Both coordinates must be present; if either is null the result is PlatformDefault.
        return if (x != null && y != null) {
            WindowPosition.Absolute(x.dp, y.dp)
        } else {
            WindowPosition.PlatformDefault
        }
    }

    fun toPlacement(geometry: WindowGeometry): WindowPlacement {
        return if (geometry.isMaximized) WindowPlacement.Maximized else WindowPlacement.Floating
    }

    /// Converts the geometry dimensions to a DpSize
    fun toSize(geometry: WindowGeometry): DpSize {
        return DpSize(geometry.width.dp, geometry.height.dp)
    }

    /// Capture available screen without taskbars or system UI.
    fun currentScreenBounds(): List<ScreenBounds> {
        // A headless environment has no screens to query, so no bounds are returned.
        if (GraphicsEnvironment.isHeadless()) return emptyList()

        val toolkit = Toolkit.getDefaultToolkit()
        return GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .mapNotNull { device ->
                val configuration = device.defaultConfiguration
                val bounds = configuration.bounds
                val insets = toolkit.getScreenInsets(configuration)
                // Insets are subtracted to get the work area, so a 1920x1080 screen with a
                // 40-pixel bottom inset gives 1920x1040 at the same origin.
                val width = bounds.width - insets.left - insets.right
                val height = bounds.height - insets.top - insets.bottom
                // A screen whose insets leave no width or height returns null, and mapNotNull
                // drops it.
                if (width > 0 && height > 0) {
                    ScreenBounds(
                        x = bounds.x + insets.left,
                        y = bounds.y + insets.top,
                        width = width,
                        height = height
                    )
                } else null
            }
    }
}
