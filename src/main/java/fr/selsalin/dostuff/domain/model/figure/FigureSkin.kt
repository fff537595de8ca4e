/*
 * Bundles flat position, color slot, UV and index arrays with symbol lists, empty symbols and
 * parts keyed by string.
 */
package fr.selsalin.dostuff.domain.model.figure

class FigureSkin(
    private val name: String,
    val positions: FloatArray,
    val colorSlots: IntArray,
    val uv: FloatArray,
    val indices: IntArray,
    val symbols: List<String>,
    val emptySymbols: Set<String>,
    val parts: Map<String, FigurePart>,
)
