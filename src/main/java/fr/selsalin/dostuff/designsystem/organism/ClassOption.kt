/*
 * Immutable pairing of a class id with its display label.
 */
package fr.selsalin.dostuff.designsystem.organism

data class ClassOption(val id: Int, val label: String)
