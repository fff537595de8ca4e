package fr.selsalin.dostuff.domain.model.prices

/**
 * Market data for one equipment item: price range, listing count and the best-value
 * offer. Any field is absent when no data covers it.
 */
data class EquipmentMarket(
    private val minimum: Long?,
    private val maximum: Long?,
    private val count: Int,
    val bestValue: Offer?,
    val bestWeightHundredths: Long?,
)
