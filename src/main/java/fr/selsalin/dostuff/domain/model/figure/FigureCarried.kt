package fr.selsalin.dostuff.domain.model.figure

/** A figure carried by a parent figure, optionally mirrored horizontally. */
class FigureCarried(val figure: Figure, val mirrored: Boolean)
