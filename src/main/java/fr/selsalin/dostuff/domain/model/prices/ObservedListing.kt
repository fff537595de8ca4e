/*
 * Observed lot prices for one item, with an optional timestamp.
 */
package fr.selsalin.dostuff.domain.model.prices

data class ObservedListing(
    val itemId: Int,
    val lots: List<Long>,
    val name: String?,
    val observedAtEpochMilli: Long? = null,
)
