package fr.selsalin.dostuff.data.database

/**
 * One bonus line of a set, tied to the [pieceCount] threshold it belongs to.
 * [position] orders the lines that share the same threshold.
 */
data class ItemSetBonus (
    val setId: Long,
    val pieceCount: Long,
    val position: Long,
    val characteristicId: Long,
    val effectId: Long,
    val elementId: Long,
    val minValue: Long,
    val maxValue: Long,
)
