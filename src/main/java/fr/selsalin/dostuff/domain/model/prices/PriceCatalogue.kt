package fr.selsalin.dostuff.domain.model.prices

/**
 * Average-price catalogue for one server.
 *
 * @property isDelta True when the catalogue only carries changes against a
 * previous version.
 * @property deletedItemIds Items to remove. Empty by default.
 */
data class PriceCatalogue(
    val server: GameServer,
    val version: String,
    val updatedAtEpochMilli: Long?,
    val items: List<ItemPrice>,
    val isDelta: Boolean = false,
    val deletedItemIds: List<Int> = emptyList(),
)
