package fr.selsalin.dostuff.domain.model

/** The usable area of one connected screen (taskbars and system UI excluded), in pixels. */
data class ScreenBounds(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
