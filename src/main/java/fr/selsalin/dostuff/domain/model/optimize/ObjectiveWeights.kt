package fr.selsalin.dostuff.domain.model.optimize

import fr.selsalin.dostuff.domain.model.build.ForgeWeights
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The per-characteristic objective weights under each [ObjectiveWeighting], derived from the live Forge weights.
 */
object ObjectiveWeights {
    /** The largest weight anyone gets; the cheapest stat is 1 under every scheme. */
    val MAXIMUM: Int =
        (ForgeWeights.perPoint.values.max().toDouble() / ForgeWeights.perPoint.values.min().toDouble()).roundToInt()

    /**
     * Evaluated once when the object is first used; like MAXIMUM, it throws if perPoint is empty.
     */
    private val cheapest = ForgeWeights.perPoint.values.min()

    /**
     * The weight for [characteristicId] under [weighting]. Stat 0 is priced as Vitality; a characteristic with
     * no Forge weight falls back to the neutral weight 1.
     */
    fun defaultFor(
        characteristicId: Int,
        weighting: ObjectiveWeighting,
    ): Int {
        if (weighting == ObjectiveWeighting.UNIFORM) return 1
        val id = if (characteristicId == 0) PrimaryCharacteristic.VITALITY.characteristicId else characteristicId
        val cost = ForgeWeights.of(id) ?: return 1
        val ratio = cost.toDouble() / cheapest.toDouble()
        // Example: a stat costing 4 times the cheapest has ratio 4.0, so softened gives 2 and
        // faithful gives 4.
        val raw =
            when (weighting) {
                // Never reached because of the early return; listed so the when stays exhaustive
                // without an else.
                ObjectiveWeighting.UNIFORM -> 1
                ObjectiveWeighting.FORGE_SOFTENED -> sqrt(ratio).roundToInt()
                ObjectiveWeighting.FORGE_FAITHFUL -> ratio.roundToInt()
            }
        // Bounds the weight to 1..MAXIMUM whatever cost ForgeWeights.of reports.
        return raw.coerceIn(1, MAXIMUM)
    }
}
