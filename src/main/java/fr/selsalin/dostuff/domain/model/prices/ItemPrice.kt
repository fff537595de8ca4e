/*
 * Price snapshot for one item; average and listing may each be absent.
 */
package fr.selsalin.dostuff.domain.model.prices

data class ItemPrice(
    val itemId: Int,
    val name: String?,
    val average: AveragePrice?,
    val listing: ListingPrice?,
    val updatedAtEpochMilli: Long,
)
