/*
 * Pairs a result item id with a craft count held as a Long.
 */
package fr.selsalin.dostuff.domain.model.jobxp

data class TripCraft(val resultId: Int, val crafts: Long)
