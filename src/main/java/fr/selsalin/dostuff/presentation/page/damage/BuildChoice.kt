package fr.selsalin.dostuff.presentation.page.damage

/** A saved build as the build selector lists it: its id, name and level. */
data class BuildChoice(val id: String, val name: String, val level: Int)
