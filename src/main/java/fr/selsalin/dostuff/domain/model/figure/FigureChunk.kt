package fr.selsalin.dostuff.domain.model.figure

/** A contiguous index/vertex range sharing one texture slot and mask state. */
data class FigureChunk(
    val startVertex: Int,
    val vertexCount: Int,
    val startIndex: Int,
    val indexCount: Int,
    val textureIndex: Int,
    val maskState: Int,
)
