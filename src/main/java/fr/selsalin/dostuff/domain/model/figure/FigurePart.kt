/*
 * Pairs a list of display entries with a list of chunks.
 */
package fr.selsalin.dostuff.domain.model.figure

data class FigurePart(val entries: List<FigureDisplayEntry>, val chunks: List<FigureChunk>)
