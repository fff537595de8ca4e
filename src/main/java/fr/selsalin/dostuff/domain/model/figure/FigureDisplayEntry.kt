package fr.selsalin.dostuff.domain.model.figure

/** One symbol instance in the display tree, with its subtree size and transform. */
data class FigureDisplayEntry(
    val symbolId: Int,
    val subtreeSize: Int,
    val rx: Float,
    val ux: Float,
    val ry: Float,
    val uy: Float,
    val tx: Float,
    val ty: Float,
)
