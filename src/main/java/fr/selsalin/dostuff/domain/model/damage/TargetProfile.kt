package fr.selsalin.dostuff.domain.model.damage

/**
 * The defender's mitigation. Values are keyed by characteristic id; missing ids read as 0.
 */
data class TargetProfile(
    val isPlayer: Boolean = false,
    val values: Map<Int, Int> = emptyMap(),
    /** Multipliers applied to incoming damage. */
    val incomingMultipliers: List<Int> = emptyList(),
    /** Flat amount removed from the damage. */
    val flatReductions: Int = 0,
) {
    /**
     * An absent id reads the same as an explicit 0.
     */
    fun valueOf(characteristicId: Int): Int = values[characteristicId] ?: 0

    companion object {
        /**
         * A non-player with no resistances, no multipliers and no flat reduction.
         */
        val None = TargetProfile()
    }
}
