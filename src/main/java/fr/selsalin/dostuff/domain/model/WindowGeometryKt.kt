@file:JvmName("WindowGeometryKt")

package fr.selsalin.dostuff.domain.model

/**
 * The geometry to actually apply, given the screens present right now (one bound per
 * connected monitor). The saved size is clamped to the smallest screen's width and
 * height; position and maximized state are kept. With no screens, the geometry is
 * returned unchanged.
 */
fun WindowGeometry.fittedTo(screens: List<ScreenBounds>): WindowGeometry {
    if (screens.isEmpty()) return this
    // Screens 1920 and 1280 wide cap the width at 1280.
    val maxWidth = screens.minOf { it.width }
    val maxHeight = screens.minOf { it.height }
    // copy re-runs the size checks, so a zero-sized screen throws.
    return copy(
        width = minOf(width, maxWidth),
        height = minOf(height, maxHeight),
    )
}
