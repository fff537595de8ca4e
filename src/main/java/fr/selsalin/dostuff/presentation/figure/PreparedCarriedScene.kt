package fr.selsalin.dostuff.presentation.figure

/**
 * A carried item's scene prepared for compositing: its [figure] plus whether it is drawn
 * mirrored.
 */
internal class PreparedCarriedScene(
    val figure: ComposedFigure,
    val mirrored: Boolean,
)
