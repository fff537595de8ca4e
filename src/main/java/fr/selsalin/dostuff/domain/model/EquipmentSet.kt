/*
 * Holds a set whose bonuses map a piece count to its effects.
 */
package fr.selsalin.dostuff.domain.model

data class EquipmentSet(
    val id: Int,
    val name: String,
    val level: Int,
    val itemIds: List<Int>,
    val memberIconIds: List<Int>,
    val bonuses: Map<Int, List<ItemEffect>>,
) {
    val size: Int get() = itemIds.size

    /**
     * A count with no entry in bonuses yields an empty list, never null.
     */
    fun bonusFor(pieceCount: Int): List<ItemEffect> = bonuses[pieceCount].orEmpty()
}
