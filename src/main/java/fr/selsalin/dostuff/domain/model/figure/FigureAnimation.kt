package fr.selsalin.dostuff.domain.model.figure

/**
 * An animation as per-node transforms, one list of node updates per frame.
 */
class FigureAnimation(
    val frameCount: Int,
    val nodeCount: Int,
    val frames: List<List<FigureNodeUpdate>>,
)
