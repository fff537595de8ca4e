/*
 * Pairs an item id with a craft count stored as Long.
 */
package fr.selsalin.dostuff.domain.model.jobxp

data class CaptureSuggestion(val itemId: Int, val crafts: Long)
