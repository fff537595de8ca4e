package fr.selsalin.dostuff.presentation.figure

/** One entry of a frame: a group of chunk draws, or a carried figure. */
sealed interface ComposedEntry
