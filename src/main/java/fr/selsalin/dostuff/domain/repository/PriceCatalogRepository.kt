package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CatalogueInfo
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.model.prices.PriceCatalogue
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import kotlinx.coroutines.flow.Flow

/** Observable local price catalogue. */
interface PriceCatalogRepository {

    /**
     * Emits null while the catalogue holds no price for [itemId] on [server].
     */
    fun observeItem(server: GameServer, itemId: Int): Flow<ItemPrice?>

    /** Emits the current price revision and changes after every applied mutation. */
    fun observeCatalogue(server: GameServer): Flow<Long?>

    /**
     * Returns prices for [itemIds]. The map may lack ids that have no price.
     */
    suspend fun pricesFor(server: GameServer, itemIds: Set<Int>): Outcome<Map<Int, ItemPrice>>

    /**
     * Returns a summary of the catalogue held for [server], or null when none is stored yet.
     */
    suspend fun info(server: GameServer): Outcome<CatalogueInfo?>

    /** Replaces the complete catalogue for a server. */
    suspend fun replace(catalogue: PriceCatalogue, syncedAtEpochMilli: Long): Outcome<Unit>

    /** Applies observations to the catalogue. */
    suspend fun apply(
        server: GameServer,
        observations: List<PriceObservation>,
        atEpochMilli: Long,
    ): Outcome<Unit>
}
