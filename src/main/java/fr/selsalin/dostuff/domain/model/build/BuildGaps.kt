package fr.selsalin.dostuff.domain.model.build

/**
 * A set of [ItemGap]s for one build state; [ranked] sorts them by weight, from the worst to the best.
 */
data class BuildGaps(val items: List<ItemGap>) {
    /**
     * Ascending order, so the most negative weight comes first.
     */
    val ranked: List<ItemGap> get() = items.sortedBy { it.weightHundredths }

    /**
     * Zero weights count in neither the loss nor the gain.
     */
    val lossHundredths: Int get() = items.filter { it.weightHundredths < 0 }.sumOf { it.weightHundredths }
    val gainHundredths: Int get() = items.filter { it.weightHundredths > 0 }.sumOf { it.weightHundredths }
    val netHundredths: Int get() = lossHundredths + gainHundredths

    /**
     * Null when there are no items.
     */
    val worst: ItemGap? get() = ranked.firstOrNull()
    val best: ItemGap? get() = ranked.lastOrNull()
}
