/*
 * Holds a frame rate, exposed symbol names and graphic names, with a private name.
 */
package fr.selsalin.dostuff.domain.model.figure

class FigureSkeleton(
    private val name: String,
    val frameRate: Int,
    val exposedSymbols: List<String>,
    val graphicNames: List<String>,
)
