package fr.selsalin.dostuff.presentation.page.stuff

/**
 * Picker d'équipement — affichage en liste ou en grille.
 */
enum class PickerMode { LIST, GRID }
