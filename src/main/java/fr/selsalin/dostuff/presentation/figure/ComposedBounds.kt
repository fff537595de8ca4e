package fr.selsalin.dostuff.presentation.figure

/**
 * The world bounds of a composed figure's content. With nothing drawn the minima stay at
 * +infinity and the maxima at -infinity.
 */
class ComposedBounds(
    val xMin: Double,
    val yMin: Double,
    val xMax: Double,
    val yMax: Double,
)
