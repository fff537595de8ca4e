package fr.selsalin.dostuff.presentation.page.jets

/** A saved build as the build selector lists it: its id, name and level. */
data class SavedBuildChoice(val id: String, val name: String, val level: Int)
