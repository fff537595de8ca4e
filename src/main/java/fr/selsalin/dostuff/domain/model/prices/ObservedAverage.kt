/*
 * One observed average kamas value for an item, with an optional timestamp.
 */
package fr.selsalin.dostuff.domain.model.prices

data class ObservedAverage(
    val itemId: Int,
    val kamas: Long,
    val name: String?,
    val observedAtEpochMilli: Long? = null,
)
