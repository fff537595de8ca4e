package fr.selsalin.dostuff.domain.model.figure

/** A runtime override of a single display-tree node. */
class FigureNodeUpdate(
    val nodeIndex: Int,
    val spriteIndex: Int?,
    val customisationIndex: Int?,
    val childrenRecursiveCount: Int?,
    val multiplicativeColor: FloatArray?,
    val additiveColor: FloatArray?,
    val matrix: FloatArray?,
    val maskFlags: Int?,
    val blendMode: Int?,
    val colorMatrix: FloatArray?,
)
