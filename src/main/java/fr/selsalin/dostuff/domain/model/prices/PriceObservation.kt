package fr.selsalin.dostuff.domain.model.prices

/** A price reading. */
sealed interface PriceObservation {

    /** When this was observed. */
    val observedAtEpochMilli: Long

    /** Average prices keyed by item id. */
    data class Catalogue(
        val averagesByItem: Map<Int, Long>,
        override val observedAtEpochMilli: Long,
    ) : PriceObservation

    /** A detailed reading for one item. */
    data class Listing(
        val itemId: Int,
        val lots: List<Long>,
        override val observedAtEpochMilli: Long,
        val offers: List<ObservedOffer> = emptyList(),
    ) : PriceObservation
}
