package fr.selsalin.dostuff.domain.usecase.jobxp

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import kotlin.math.roundToLong

/**
 * Resolves a flat price for each ingredient item on the given server.
 *
 * An ingredient without a usable price is returned with no `pricePerUnit`; a single missing item
 * never makes the use case fail.
 */
class GetIngredientPricesUseCase(private val catalog: PriceCatalogRepository) {

    /**
     * A catalogue failure fails the whole call. On success each item is reduced on its own.
     */
    suspend operator fun invoke(server: GameServer, itemIds: Set<Int>): Outcome<Map<Int, PricedIngredient>> =
        when (val outcome = catalog.pricesFor(server, itemIds)) {
            is Outcome.Failure -> outcome
            is Outcome.Success -> Outcome.Success(outcome.value.mapValues { (_, price) -> price.reduce() })
        }

    private fun ItemPrice.reduce(): PricedIngredient {
        // The per-unit listing price is rounded to a Long below, so 12.5 becomes 13 and 12.4
        // becomes 12.
        val listed = listing?.cheapestPerUnit
        return when {
            // A player listing is the real per-unit cost — prefer it whenever one exists.
            listing != null && listed != null -> PricedIngredient(
                unitPrice = listed.roundToLong(),
                lots = listing.lots,
                reliable = true,
                observedAtEpochMilli = listing.observedAtEpochMilli,
            )
            // Without a listed per-unit price, the average is used, lots stays null and the price
            // is marked as not live.
            average != null -> PricedIngredient(
                unitPrice = average.kamas,
                lots = null,
                reliable = false,
                observedAtEpochMilli = average.observedAtEpochMilli,
            )
            else -> PricedIngredient(null, null, false, null)
        }
    }
}
