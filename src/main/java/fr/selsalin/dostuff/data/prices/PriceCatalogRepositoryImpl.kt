/*
 * Keeps per-server item prices in a SQLDelight database, merging remote catalogues with prices
 * observed on the device. Reads come as flows for one item and for the catalogue sync time, or as
 * suspend calls that run on the IO dispatcher inside outcomeCatching. The replace method applies a
 * full or delta catalogue, and apply records local observations. Each write runs in one database
 * transaction, so an exception rolls back every write made by that call. Observations go both to
 * the main price table and to a separate local table, and replace reloads from that local table so
 * the observations are not lost.
 */
package fr.selsalin.dostuff.data.prices

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.prices.mapper.PriceCatalogueMapper
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CatalogueInfo
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.model.prices.Offer
import fr.selsalin.dostuff.domain.model.prices.PriceCatalogue
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * SQLDelight-backed price catalogue. Locally observed prices are kept in their own table and
 * merged field by field with the catalogue, keeping whichever value was observed last.
 */
class PriceCatalogRepositoryImpl(
    private val database: DofusDatabase,
    private val dispatchers: DispatcherProvider,
) : PriceCatalogRepository {

    /**
     * A new value is emitted only when the price row's query reports a change. Offers are read
     * again at that moment but are not watched, so a change to the offers alone emits nothing.
     */
    override fun observeItem(server: GameServer, itemId: Int): Flow<ItemPrice?> =
        database.itemPriceQueries.selectOne(server.id.toLong(), itemId.toLong())
            .asFlow()
            .mapToOneOrNull(dispatchers.io)
            .map { row ->
                row?.let {
                    val offers = database.itemOfferQueries
                        .selectForItem(server.id.toLong(), itemId.toLong()).executeAsList()
                    // The last argument is the updatedAt of the first offer row, or null when
                    // there are no offers. replaceOffers gives every offer of an item the same
                    // timestamp, so the first row stands for all of them.
                    PriceCatalogueMapper.toDomain(it, offers.map(PriceCatalogueMapper::toDomain), offers.firstOrNull()?.updatedAt)
                }
            }
            .flowOn(dispatchers.io)

    /**
     * A missing state row becomes 0L, so this flow never emits null. distinctUntilChanged drops
     * repeats: if a write changes only version or itemCount while syncedAt stays at 5000, nothing
     * new is emitted.
     */
    override fun observeCatalogue(server: GameServer): Flow<Long?> =
        database.priceCatalogueStateQueries.select(server.id.toLong())
            .asFlow()
            .mapToOneOrNull(dispatchers.io)
            .map { it?.syncedAt ?: 0L }
            .distinctUntilChanged()
            .flowOn(dispatchers.io)

    /**
     * Loads every row for the server and filters in memory. Requested ids with no stored row are
     * left out of the map, and an empty set gives an empty map.
     */
    override suspend fun pricesFor(server: GameServer, itemIds: Set<Int>): Outcome<Map<Int, ItemPrice>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                database.itemPriceQueries.selectForServer(server.id.toLong())
                    .executeAsList()
                    .asSequence()
                    .filter { it.itemId.toInt() in itemIds }
                    .associate { row -> row.itemId.toInt() to PriceCatalogueMapper.toDomain(row) }
            }
        }

    /**
     * Returns null when the server has no state row yet.
     */
    override suspend fun info(server: GameServer): Outcome<CatalogueInfo?> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                database.priceCatalogueStateQueries.select(server.id.toLong()).executeAsOneOrNull()
                    ?.let { CatalogueInfo(it.version, it.itemCount.toInt(), it.syncedAt) }
            }
        }

    override suspend fun replace(catalogue: PriceCatalogue, syncedAtEpochMilli: Long): Outcome<Unit> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                val server = catalogue.server.id.toLong()
                database.transaction {
                    // A full catalogue first clears the server's prices and then reloads them from
                    // the local table. The merge below can then weigh those local observations
                    // against the remote values.
                    if (!catalogue.isDelta) {
                        database.itemPriceQueries.deleteForServer(server)
                        database.localItemPriceQueries.selectForServer(server)
                            .executeAsList()
                            .forEach { store(server, PriceCatalogueMapper.toDomain(it)) }
                    }
                    // A deleted item is restored from its local observation, if one exists, so a
                    // remote deletion never erases a price seen on this device.
                    catalogue.deletedItemIds.forEach { itemId ->
                        database.itemPriceQueries.deleteOne(server, itemId.toLong())
                        database.localItemPriceQueries.selectOne(server, itemId.toLong())
                            .executeAsOneOrNull()
                            ?.let { store(server, PriceCatalogueMapper.toDomain(it)) }
                    }
                    // The stored row read here may be a local observation restored above, which is
                    // what the timestamp comparison is checked against.
                    catalogue.items.forEach { remote ->
                        val local = database.itemPriceQueries
                            .selectOne(server, remote.itemId.toLong())
                            .executeAsOneOrNull()
                            ?.let(PriceCatalogueMapper::toDomain)
                        // Keep the stored value unless the remote one was observed later.
                        val average =
                            if ((local?.average?.observedAtEpochMilli ?: Long.MIN_VALUE) >=
                                (remote.average?.observedAtEpochMilli ?: Long.MIN_VALUE)
                            ) local?.average else remote.average
                        // The listing is decided on its own, so one item can end up with the
                        // stored average and the remote listing.
                        val listing =
                            if ((local?.listing?.observedAtEpochMilli ?: Long.MIN_VALUE) >=
                                (remote.listing?.observedAtEpochMilli ?: Long.MIN_VALUE)
                            ) local?.listing else remote.listing
                        // The name and other fields come from the remote item. updatedAt takes the
                        // later of the two, with a missing stored row counting as 0.
                        store(
                            server,
                            remote.copy(
                                average = average,
                                listing = listing,
                                updatedAtEpochMilli = maxOf(remote.updatedAtEpochMilli, local?.updatedAtEpochMilli ?: 0L),
                            ),
                        )
                    }
                    // itemCount is counted after all inserts and deletions, so it includes the
                    // restored local rows.
                    database.priceCatalogueStateQueries.upsert(
                        serverId = server,
                        version = catalogue.version,
                        itemCount = database.itemPriceQueries.countForServer(server).executeAsOne(),
                        syncedAt = syncedAtEpochMilli,
                    )
                }
            }
        }

    override suspend fun apply(
        server: GameServer,
        observations: List<PriceObservation>,
        atEpochMilli: Long,
    ): Outcome<Unit> = withContext(dispatchers.io) {
        outcomeCatching(STORE) {
            // An empty list succeeds without opening a transaction and leaves the state row
            // unchanged.
            if (observations.isEmpty()) return@outcomeCatching
            val serverId = server.id.toLong()
            database.transaction {
                observations.forEach { merge(serverId, it, atEpochMilli) }
                // Inserting first makes sure the state row exists before refreshState updates it
                // for this timestamp.
                database.priceCatalogueStateQueries.insertStateIfAbsent(serverId, atEpochMilli)
                database.priceCatalogueStateQueries.refreshState(serverId, atEpochMilli)
            }
        }
    }

    /**
     * Lot positions 0 to 3 fill listed1 to listed1000. A shorter list stores null for the missing
     * positions, and entries past the fourth are not stored.
     */
    private fun store(serverId: Long, item: ItemPrice) = database.itemPriceQueries.insert(
        serverId = serverId,
        itemId = item.itemId.toLong(),
        name = item.name,
        average = item.average?.kamas,
        averageAt = item.average?.observedAtEpochMilli,
        listed1 = item.listing?.lots?.getOrNull(0),
        listed10 = item.listing?.lots?.getOrNull(1),
        listed100 = item.listing?.lots?.getOrNull(2),
        listed1000 = item.listing?.lots?.getOrNull(3),
        listingAt = item.listing?.observedAtEpochMilli,
        updatedAt = item.updatedAtEpochMilli,
    )

    private fun merge(serverId: Long, observation: PriceObservation, atEpochMilli: Long) {
        // This must be read before mergeLocal runs, because mergeLocal overwrites the local
        // listingAt. Reading it afterwards would compare the observation with its own timestamp.
        val previousLocalListingAt = (observation as? PriceObservation.Listing)?.itemId?.let {
            database.localItemPriceQueries.selectOne(serverId, it.toLong()).executeAsOneOrNull()?.listingAt
        }
        // The local table is written first, so it always holds the observation that replace will
        // later reload.
        mergeLocal(serverId, observation, atEpochMilli)
        when (observation) {
            is PriceObservation.Catalogue -> {
                observation.averagesByItem.forEach { (itemId, average) ->
                    val id = itemId.toLong()
                    // Insert-if-absent followed by an update gives an upsert: the row is created
                    // if it is missing, then the update runs on it.
                    database.itemPriceQueries.insertAverageIfAbsent(
                        serverId,
                        id,
                        average,
                        observation.observedAtEpochMilli,
                        atEpochMilli,
                    )
                    database.itemPriceQueries.updateAverage(
                        average,
                        observation.observedAtEpochMilli,
                        atEpochMilli,
                        serverId,
                        id,
                    )
                }
            }
            is PriceObservation.Listing -> {
                val id = observation.itemId.toLong()
                // True when there was no earlier local listing, or when this observation is not
                // older than it. For example, a previous value of 2000 and an observation at 1500
                // give false, so the stored offers are kept.
                val child = (previousLocalListingAt ?: Long.MIN_VALUE) <= observation.observedAtEpochMilli
                database.itemPriceQueries.insertListingIfAbsent(
                    serverId = serverId,
                    itemId = id,
                    listed1 = observation.lots.getOrNull(0),
                    listed10 = observation.lots.getOrNull(1),
                    listed100 = observation.lots.getOrNull(2),
                    listed1000 = observation.lots.getOrNull(3),
                    listingAt = observation.observedAtEpochMilli,
                    updatedAt = atEpochMilli,
                )
                database.itemPriceQueries.updateListing(
                    listed1 = observation.lots.getOrNull(0),
                    listed10 = observation.lots.getOrNull(1),
                    listed100 = observation.lots.getOrNull(2),
                    listed1000 = observation.lots.getOrNull(3),
                    listingAt = observation.observedAtEpochMilli,
                    updatedAt = atEpochMilli,
                    serverId = serverId,
                    itemId = id,
                )
                // Offers are replaced only for a listing that is not older, so a late, older
                // observation cannot overwrite newer offers.
                if (child) replaceOffers(
                    serverId,
                    id,
                    observation.offers.map { Offer(it.unitPrice, it.stats) },
                    observation.observedAtEpochMilli,
                )
            }
        }
    }

    /**
     * Writes the same average and listing values into the local table, using the same
     * insert-then-update pattern. Offers are not kept here.
     */
    private fun mergeLocal(serverId: Long, observation: PriceObservation, atEpochMilli: Long) {
        when (observation) {
            is PriceObservation.Catalogue -> {
                observation.averagesByItem.forEach { (itemId, average) ->
                    val id = itemId.toLong()
                    database.localItemPriceQueries.insertAverageIfAbsent(
                        serverId,
                        id,
                        average,
                        observation.observedAtEpochMilli,
                        atEpochMilli,
                    )
                    database.localItemPriceQueries.updateAverage(
                        average,
                        observation.observedAtEpochMilli,
                        atEpochMilli,
                        serverId,
                        id,
                    )
                }
            }
            is PriceObservation.Listing -> {
                val id = observation.itemId.toLong()
                database.localItemPriceQueries.insertListingIfAbsent(
                    serverId = serverId,
                    itemId = id,
                    listed1 = observation.lots.getOrNull(0),
                    listed10 = observation.lots.getOrNull(1),
                    listed100 = observation.lots.getOrNull(2),
                    listed1000 = observation.lots.getOrNull(3),
                    listingAt = observation.observedAtEpochMilli,
                    updatedAt = atEpochMilli,
                )
                database.localItemPriceQueries.updateListing(
                    listed1 = observation.lots.getOrNull(0),
                    listed10 = observation.lots.getOrNull(1),
                    listed100 = observation.lots.getOrNull(2),
                    listed1000 = observation.lots.getOrNull(3),
                    listingAt = observation.observedAtEpochMilli,
                    updatedAt = atEpochMilli,
                    serverId = serverId,
                    itemId = id,
                )
            }
        }
    }

    /**
     * Deletes all of the item's offers and inserts the new ones, with the list index as their
     * position. Every offer gets the observation time as its timestamp, and an empty list leaves
     * the item with no offers.
     */
    private fun replaceOffers(serverId: Long, itemId: Long, offers: List<Offer>, atEpochMilli: Long) {
        database.itemOfferQueries.deleteForItem(serverId, itemId)
        offers.forEachIndexed { index, offer ->
            database.itemOfferQueries.insert(
                serverId,
                itemId,
                index.toLong(),
                offer.unitPrice,
                PriceCatalogueMapper.encodeStats(offer.stats),
                atEpochMilli,
            )
        }
    }

    /**
     * One label is passed to every outcomeCatching call in this class.
     */
    private companion object { const val STORE = "encyclopedia.db#prices" }
}
