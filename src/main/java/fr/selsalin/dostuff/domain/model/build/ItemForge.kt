package fr.selsalin.dostuff.domain.model.build

/**
 * What is spent on ONE item, by characteristic.
 *
 * Two maps: rolled characteristics and exotic words. The budget shared by all lines of the item caps
 * how far any one of them can go; [highestAffordable] is that ceiling, computed from what the budget
 * has left.
 */
data class ItemForge(
    /** A rolled characteristic's value, keyed by characteristic id. Absent means "keep the roll". */
    val rolls: Map<Int, Int> = emptyMap(),
    /** An exotic's value, keyed by the same characteristic ids, floored at 1. */
    val exotics: Map<Int, Int> = emptyMap(),
) {
    /** Whether this item spends anything at all. */
    val isEmpty: Boolean get() = rolls.isEmpty() && exotics.isEmpty()

    /**
     * The value a characteristic is forged to, or [naturalValue] when nothing was chosen.
     */
    fun valueOf(characteristicId: Int, naturalValue: Int): Int = rolls[characteristicId] ?: naturalValue

    /**
     * What this spends, or null when any line cannot be priced.
     *
     * A roll is priced as its climb over the item's natural value, which is why the natural maximums
     * are an argument. An exotic is priced on its whole value.
     */
    fun weight(naturalMaximums: Map<Int, Int>): Int? {
        var total = 0
        for ((characteristicId, value) in rolls) {
            // A characteristic the item does not roll climbs from zero, so its whole value is
            // priced.
            val natural = naturalMaximums[characteristicId] ?: 0
            // One line without a price makes the whole forge unpriced. No partial total is
            // returned.
            total += ForgeWeights.weigh(characteristicId, value - natural) ?: return null
        }
        for ((characteristicId, value) in exotics) {
            total += ForgeWeights.weigh(characteristicId, value) ?: return null
        }
        return total
    }

    /**
     * How much one characteristic can be forged to on this item, given everything ELSE it spends.
     *
     * The budget minus what the other lines spend buys whole points of this characteristic.
     * An unknown price is treated as no room: the value stays at its natural one.
     */
    fun highestAffordable(
        characteristicId: Int,
        naturalMaximums: Map<Int, Int>,
        isExotic: Boolean = false,
    ): Int {
        // An exotic has no natural roll to climb from, so its ceiling starts at zero.
        val natural = if (isExotic) 0 else (naturalMaximums[characteristicId] ?: 0)
        // This line's own spend is left out, so its current value never limits itself. If the
        // other lines cannot be priced, there is no room and the natural value is returned.
        val spentElsewhere = withoutLine(characteristicId, isExotic).weight(naturalMaximums) ?: return natural
        // 10100 is the item's total forge budget.
        val remaining = (10100 - spentElsewhere).coerceAtLeast(0)
        return natural + (ForgeWeights.affordablePoints(characteristicId, remaining) ?: 0)
    }

    /** The same forge with one more characteristic rolled to [value], clamped to the room left. */
    fun withRoll(
        characteristicId: Int,
        value: Int,
        naturalMaximums: Map<Int, Int>,
    ): ItemForge {
        val ceiling = highestAffordable(characteristicId, naturalMaximums)
        // A roll may be set below its natural value, down to zero, but never above the ceiling.
        return copy(rolls = rolls + (characteristicId to value.coerceIn(0, ceiling)))
    }

    /**
     * The same forge with one exotic set to [value]. Zero or no room left removes it.
     */
    fun withExotic(
        characteristicId: Int,
        value: Int,
        naturalMaximums: Map<Int, Int>,
    ): ItemForge {
        if (value <= 0) return copy(exotics = exotics - characteristicId)
        val ceiling = highestAffordable(characteristicId, naturalMaximums, isExotic = true)
        // With no room, coerceIn(1, 0) would throw because its minimum exceeds its maximum, so the
        // exotic is dropped first.
        if (ceiling <= 0) return copy(exotics = exotics - characteristicId)
        return copy(exotics = exotics + (characteristicId to value.coerceIn(1, ceiling)))
    }

    /** The same forge with the exotic word cleared. */
    fun withoutExotic(characteristicId: Int): ItemForge = copy(exotics = exotics - characteristicId)

    private fun withoutLine(characteristicId: Int, isExotic: Boolean): ItemForge = if (isExotic) {
        copy(exotics = exotics - characteristicId)
    } else {
        copy(rolls = rolls - characteristicId)
    }

    companion object {
        /** Nothing forged. */
        val none: ItemForge = ItemForge()
    }
}
