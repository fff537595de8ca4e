package fr.selsalin.dostuff.domain.model.figure

/**
 * A breed's colour palette, one list per gender: [male] for the male look, [female] for the female look.
 */
data class FigureBreedColors(val male: List<Int>, val female: List<Int>)
