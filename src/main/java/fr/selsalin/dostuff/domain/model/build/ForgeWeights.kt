package fr.selsalin.dostuff.domain.model.build

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The forge weight of one point of each forgeable characteristic.
 */
@StabilityInferred(parameters = 1)
object ForgeWeights {

    /**
     * Weight per point, keyed by characteristic id.
     */
    val perPoint: Map<Int, Int> = mapOf(
        10 to 100,
        15 to 100,
        13 to 100,
        14 to 100,
        11 to 20,
        12 to 300,
        48 to 300,
        25 to 200,
        69 to 200,
        44 to 10,
        40 to 25,
        79 to 400,
        78 to 400,
        82 to 700,
        83 to 700,
        27 to 700,
        28 to 700,
        54 to 200,
        55 to 200,
        56 to 200,
        57 to 200,
        58 to 200,
        87 to 200,
        85 to 200,
        33 to 600,
        34 to 600,
        35 to 600,
        36 to 600,
        37 to 600,
        88 to 500,
        89 to 500,
        90 to 500,
        91 to 500,
        92 to 500,
        86 to 500,
        84 to 500,
        70 to 500,
        50 to 500,
        18 to 1000,
        49 to 1000,
        121 to 1000,
        124 to 1000,
        26 to 3000,
        16 to 2000,
        120 to 1500,
        125 to 1500,
        123 to 1500,
        122 to 1500,
        19 to 5100,
        23 to 9000,
        1 to 10000,
    )

    /** The weight of one point of [characteristicId], or null if it cannot be forged. */
    fun of(characteristicId: Int): Int? = perPoint[characteristicId]

    /**
     * Uses the same keys as the lookup in this object, so true exactly when the lookup returns a
     * weight.
     */
    fun isForgeable(characteristicId: Int): Boolean = characteristicId in perPoint

    /** The weight of [points] of [characteristicId]; zero for no points, null if it cannot be forged. */
    fun weigh(characteristicId: Int, points: Int): Int? =
        if (points <= 0) 0 else of(characteristicId)?.times(points)

    /**
     * How many points of [characteristicId] the [remaining] weight can pay for, never
     * below zero, or null if it cannot be forged.
     */
    fun affordablePoints(characteristicId: Int, remaining: Int): Int? {
        // Every weight in the table is positive, so the division below never divides by zero.
        val price = of(characteristicId) ?: return null
        // Integer division rounds toward zero: 250 remaining at price 100 buys 2 points. A
        // negative remaining would give a negative quotient, hence the floor at zero.
        return (remaining / price).coerceAtLeast(0)
    }
}
