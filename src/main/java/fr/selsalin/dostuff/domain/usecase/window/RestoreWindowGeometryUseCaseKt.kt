@file:JvmName("RestoreWindowGeometryUseCaseKt")

package fr.selsalin.dostuff.domain.usecase.window

import fr.selsalin.dostuff.domain.model.ScreenBounds
import fr.selsalin.dostuff.domain.model.WindowGeometry
import fr.selsalin.dostuff.domain.model.fittedTo
import kotlin.ranges.coerceIn

/**
 * Returns [geometry] unchanged when it lies entirely on the screen it overlaps the most.
 *
 * Otherwise returns it relocated onto that screen: kept whole when it fits, shrunk to the
 * screen's size when it doesn't, and pulled fully into the screen's bounds. Returns `null`
 * when no screen contains any part of it, so the caller can substitute something else.
 * Without a stored position it is fitted to the screens instead.
 */
internal fun placeOnScreens(
    geometry: WindowGeometry,
    screens: List<ScreenBounds>,
): WindowGeometry? {
    // A missing x or y means no stored position, so the size is kept and fittedTo places it.
    val x = geometry.x ?: return geometry.fittedTo(screens)
    val y = geometry.y ?: return geometry.fittedTo(screens)

    // An empty screens list yields null here.
    val target =
        screens.maxByOrNull { screen -> overlapArea(x, y, geometry.width, geometry.height, screen) }
            ?: return null
    // maxByOrNull still picks a screen when every overlap is zero, so that case is rejected here.
    if (overlapArea(x, y, geometry.width, geometry.height, target) <= 0L) return null

    // Shrinking first keeps each coerceIn upper bound at or above the lower one. For example, a
    // width-2000 window on a screen at x=0 with width 1920 gets width 1920, so x is clamped to
    // 0..0 and coerceIn cannot throw.
    val width = minOf(geometry.width, target.width)
    val height = minOf(geometry.height, target.height)
    return geometry.copy(
        x = x.coerceIn(target.x, target.x + target.width - width),
        y = y.coerceIn(target.y, target.y + target.height - height),
        width = width,
        height = height,
    )
}

private fun overlapArea(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    screen: ScreenBounds,
): Long {
    // The sums are done in Long so that a coordinate plus its size cannot overflow Int.
    val left = maxOf(x.toLong(), screen.x.toLong())
    val top = maxOf(y.toLong(), screen.y.toLong())
    val right = minOf(x.toLong() + width, screen.x.toLong() + screen.width)
    val bottom = minOf(y.toLong() + height, screen.y.toLong() + screen.height)
    // Rectangles that only share an edge, or do not meet, count as zero area.
    return if (right > left && bottom > top) (right - left) * (bottom - top) else 0L
}
