/*
 * Same shape as ObservedOffer; ListingPrice keeps a list of these as its offers.
 */
package fr.selsalin.dostuff.domain.model.prices

data class Offer(
    val unitPrice: Long,
    val stats: List<StatValue>,
)
