package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Combines the preferences flow with the catalog flow so the UI only sees
 * the price of the item for the selected server as one consistent stream.
 * A change of server or price sync cancels the previous inner subscription,
 * so no stale price from the previous server leaks through.
 */
class ObserveItemPriceUseCase(
    private val preferences: PreferencesRepository,
    private val catalog: PriceCatalogRepository,
) {
    operator fun invoke(itemId: Int): Flow<ItemPriceLookup> = preferences
        .observe()
        .map { Scope(it.gameServer, it.priceSync) }
        .distinctUntilChanged()
        .transformLatest { scope ->
            val server = scope.server
            if (server == null) {
                // Emits NoServer once; nothing more arrives until the scope changes.
                emitAll(flowOf(ItemPriceLookup.NoServer))
            } else {
                emitAll(
                    catalog.observeItem(server, itemId).map { entry ->
                        when {
                            // Checked before the null case, so with sync off the result is Off
                            // even when the catalog has no entry.
                            !scope.syncEnabled -> ItemPriceLookup.Off(server, entry)
                            entry == null -> ItemPriceLookup.Missing(server)
                            else -> ItemPriceLookup.Found(server, entry)
                        }
                    }
                )
            }
        }

    /**
     * Data class equality lets distinctUntilChanged drop preference updates that keep the same
     * server and sync flag, so the catalog subscription is not restarted for them.
     */
    private data class Scope(
        val server: GameServer?,
        val syncEnabled: Boolean,
    )
}
