package fr.selsalin.dostuff.domain.model

/** The window's position/size and whether it is maximized. */
data class WindowGeometry(
    val x: Int?,
    val y: Int?,
    val width: Int,
    val height: Int,
    val isMaximized: Boolean,
) {
    /**
     * A zero or negative size throws IllegalArgumentException, so every instance has a usable
     * size.
     */
    init {
        require(width > 0) { "Window width must be strictly positive, was $width" }
        require(height > 0) { "Window height must be strictly positive, was $height" }
    }
}
