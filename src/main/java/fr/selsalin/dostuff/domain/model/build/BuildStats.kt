package fr.selsalin.dostuff.domain.model.build

/**
 * The folded statistics of a build: its level, the point budget, the
 * breakdown of each primary characteristic and the characteristic totals.
 */
data class BuildStats(
    val level: Int,
    private val pointsAwarded: Int,
    private val pointsSpent: Int,
    private val pointsSavedByScrolling: Int,
    private val primaries: Map<PrimaryCharacteristic, PrimaryBreakdown>,
    val values: Map<Int, Int>,
) {
    /** Points still to spend. Negative when the build is over budget. */
    val pointsRemaining: Int get() = pointsAwarded - pointsSpent

    /**
     * True once spending exceeds the award. For example, 10 awarded and 12 spent leave -2.
     */
    val isOverBudget: Boolean get() = pointsRemaining < 0

    /** The live total for a characteristic id, 0 when it has none. */
    fun valueOf(characteristicId: Int): Int = values[characteristicId] ?: 0

    /**
     * A primary with no entry reads as a default breakdown, never null.
     */
    fun breakdownOf(primary: PrimaryCharacteristic): PrimaryBreakdown =
        primaries[primary] ?: PrimaryBreakdown()
}
