package fr.selsalin.dostuff.presentation.figure

import fr.selsalin.dostuff.domain.model.figure.FigurePart

/**
 * Partie préparée pour le rendu : les matrices des entrées sont extraites une
 * fois, à la construction.
 */
internal class PreparedPart(
    val name: String,
    val context: SkinContext,
    val model: FigurePart,
) {
    /**
     * The signs of ry, ux and ty are flipped here once, so renderers must not flip them again.
     */
    val matrices: List<FloatArray> = model.entries.map { e ->
        floatArrayOf(e.rx, -e.ry, e.tx, -e.ux, e.uy, -e.ty)
    }
    /**
     * False when there are no chunks or every chunk has zero vertices.
     */
    val valid: Boolean = model.chunks.any { it.vertexCount > 0 }
}
