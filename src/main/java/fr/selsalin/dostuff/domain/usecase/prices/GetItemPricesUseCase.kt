/*
 * Looks up prices for a set of item ids on one game server by delegating straight to the price
 * catalog repository.
 */
package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository

class GetItemPricesUseCase(private val catalog: PriceCatalogRepository) {
    /**
     * Whatever the repository returns, success or failure, is passed through unchanged, with no
     * filtering or remapping of the id-keyed map.
     */
    suspend operator fun invoke(server: GameServer, itemIds: Set<Int>): Outcome<Map<Int, ItemPrice>> =
        catalog.pricesFor(server, itemIds)
}
