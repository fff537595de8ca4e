/*
 * Four lookup outcomes: Found always holds a price, Off may lack one, Missing holds only a server,
 * NoServer holds nothing.
 */
package fr.selsalin.dostuff.domain.model.prices

sealed interface ItemPriceLookup {

    data class Found(val server: GameServer, val price: ItemPrice) : ItemPriceLookup

    data class Off(val server: GameServer, val price: ItemPrice?) : ItemPriceLookup

    data class Missing(val server: GameServer) : ItemPriceLookup

    data object NoServer : ItemPriceLookup
}
