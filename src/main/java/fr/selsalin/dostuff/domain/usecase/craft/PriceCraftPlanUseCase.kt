package fr.selsalin.dostuff.domain.usecase.craft

import fr.selsalin.dostuff.domain.model.craft.CraftIngredient
import fr.selsalin.dostuff.domain.model.craft.CraftIngredientPrice
import fr.selsalin.dostuff.domain.model.craft.CraftPriceEstimate
import fr.selsalin.dostuff.domain.model.craft.CraftPriceSource
import fr.selsalin.dostuff.domain.model.craftprofit.CraftReadReason
import fr.selsalin.dostuff.domain.model.jobxp.LotPricing
import fr.selsalin.dostuff.domain.model.prices.ItemPrice

/**
 * Values each recipe ingredient from cached prices with the selected price source.
 */
class PriceCraftPlanUseCase {
    /**
     * @param ingredients Simplified recipe lines with their total needed quantity.
     * @param prices Cached price records keyed by ingredient id; missing entries stay unknown.
     * @param source User-selected price basis to value every ingredient with.
     * @param staleBeforeEpochMilli Oldest timestamp still considered current, or null to skip stale checks.
     * @return Estimate with one value/status per ingredient.
     */
    operator fun invoke(
        ingredients: List<CraftIngredient>,
        prices: Map<Int, ItemPrice>,
        source: CraftPriceSource,
        staleBeforeEpochMilli: Long?,
    ): CraftPriceEstimate {
        val priced = ingredients.map { ingredient ->
            val itemPrice = prices[ingredient.resourceId]
            // Negative averages and listings without a unit price count as unknown.
            val averageUnit = itemPrice?.average?.kamas?.takeIf { it >= 0 }
            // A listing with no per-unit price is dropped entirely, so its lots are never used.
            val listing = itemPrice?.listing?.takeIf { it.cheapestPerUnit != null }
            val unitValue = when (source) {
                CraftPriceSource.AVERAGE -> averageUnit?.toDouble()
                CraftPriceSource.HDV -> listing?.cheapestPerUnit
            }
            val cost = when (source) {
                // Average cost is the unit price times the total quantity, e.g. 12 kamas × 5 = 60.
                CraftPriceSource.AVERAGE -> averageUnit?.times(ingredient.totalQuantity)
                CraftPriceSource.HDV -> listing?.let {
                    // HDV cost comes from the lots alone, passing null instead of a unit-price
                    // fallback.
                    LotPricing.cheapestFor(ingredient.totalQuantity.toLong(), it.lots, null)
                }
            }
            // Status follows the listing whatever the source. Without a listing it falls back to
            // AVERAGE or MISSING, and only listings are checked for staleness.
            val status = when {
                listing == null && averageUnit != null -> CraftReadReason.AVERAGE
                listing == null -> CraftReadReason.MISSING
                staleBeforeEpochMilli != null && listing.observedAtEpochMilli < staleBeforeEpochMilli -> CraftReadReason.STALE
                else -> null
            }
            CraftIngredientPrice(ingredient.resourceId, unitValue, cost, status)
        }
        return CraftPriceEstimate(priced)
    }
}
