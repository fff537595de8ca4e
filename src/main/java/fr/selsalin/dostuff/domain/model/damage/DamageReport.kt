package fr.selsalin.dostuff.domain.model.damage

/**
 * One source's computed damage — what the formula engine produces from a source and
 * a context.
 *
 * Every amount is in hundredths (two decimals) so a 25.94 average stays exact.
 *
 * @property sourceIdentifier The weapon item id or spell id it measures.
 * @property sourceName The display name.
 * @property criticalRate The chance of a critical hit, 0–100.
 * @property normal The normal hit's outcome.
 * @property critical The critical hit's outcome (`null` when the source has no
 *   critical outcome).
 * @property laterReadings Any later readings; empty by default.
 * @property expectedHundredths Critical-blended expected damage for one cast.
 * @property expectedHealHundredths Critical-blended expected HP healed for one cast
 *   — `0` by default.
 * @property lines The per-line breakdown.
 */
public data class DamageReport(
    val sourceIdentifier: Int,
    val sourceName: String,
    val criticalRate: Int,
    val normal: DamageOutcome,
    val critical: DamageOutcome?,
    val laterReadings: List<ReadingReport> = emptyList(),
    val expectedHundredths: Int,
    val expectedHealHundredths: Int = 0,
    val lines: List<LineReport>,
) {

    /** Expected damage per action-point spent; `0` for a non-positive cost. */
    public fun expectedPerActionPointHundredths(actionPointCost: Int): Int =
        if (actionPointCost <= 0) 0 else expectedHundredths / actionPointCost

    /**
     * Expected damage dealt in one turn with the given action points.
     *
     *  * a source that does not progress per cast folds the same expectation once
     *    per cast, so the turn total is that figure times the cast count, computed
     *    with exact arithmetic;
     *  * a source whose effects progress per cast takes the first cast's expectation
     *    and then the critical-blended average of each later reading in order, one
     *    per further cast.
     *
     * Returns `null` when the source yields no cast count or needs more casts than
     * it has readings for. A turn with zero casts deals 0.
     */
    public fun expectedPerTurnHundredths(source: DamageSource, actionPoints: Int): Int? {
        // A null cast count means the turn has no figure at all, which callers must tell apart
        // from a turn worth 0.
        val capacity = source.castsOnTarget(actionPoints) ?: return null
        // multiplyExact throws ArithmeticException on Int overflow instead of wrapping; e.g. 2594
        // per cast over 3 casts gives 7782.
        if (!source.progressesPerCast) return Math.multiplyExact(expectedHundredths, capacity)
        // The first cast uses the report's own expectation, so n casts need n - 1 later readings.
        if (capacity > laterReadings.size + 1) return null

        var total = if (capacity > 0) expectedHundredths else 0
        // The coerce keeps take() from getting a negative count when capacity is 0.
        for (reading in laterReadings.take((capacity - 1).coerceAtLeast(0))) {
            val normalAverage = reading.normal.averageHundredths
            // A reading with no critical outcome counts its normal average for the critical share
            // too.
            val criticalAverage = reading.critical?.averageHundredths ?: normalAverage
            // Weighted by percent, rounded half up.
            val expected =
                ((100L - criticalRate) * normalAverage +
                    criticalRate.toLong() * criticalAverage +
                    50) / 100
            // toIntExact and addExact throw rather than wrap; e.g. rate 20, averages 1000 and 1500
            // give (80000 + 30000 + 50) / 100 = 1100.
            total = Math.addExact(total, Math.toIntExact(expected))
        }
        return total
    }
}
