package fr.selsalin.dostuff.domain.model.prices

data class ListingPrice(
    val lots: List<Long>,
    val observedAtEpochMilli: Long,
    val offers: List<Offer> = emptyList(),
    // Offers share the listing's timestamp when any are present.
    val offersObservedAtEpochMilli: Long? =
        if (offers.isNotEmpty()) observedAtEpochMilli else null,
) {
    /**
     * Price of the first lot. It is null when lots is empty or the first price is zero or
     * negative.
     */
    val unit: Long? get() = lots.getOrNull(0)?.takeIf { it > 0L }

    /**
     * zip stops at the shorter list and non-positive prices are skipped. For example, lots [500,
     * 4000, 0] gives min(500/1, 4000/10) = 400.0.
     */
    val cheapestPerUnit: Double?
        get() = LOT_SIZES.zip(lots)
            .filter { (_, price) -> price > 0L }
            .minOfOrNull { (size, price) -> price.toDouble() / size }

    companion object {
        // Lot size for each position in [lots].
        val LOT_SIZES = listOf(1, 10, 100, 1000)
    }
}
