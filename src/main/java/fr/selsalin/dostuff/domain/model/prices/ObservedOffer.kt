/*
 * One observed offer: a unit price with its stat values.
 */
package fr.selsalin.dostuff.domain.model.prices

data class ObservedOffer(
    val unitPrice: Long,
    val stats: List<StatValue>,
)
