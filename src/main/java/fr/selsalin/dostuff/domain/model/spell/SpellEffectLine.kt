package fr.selsalin.dostuff.domain.model.spell

import fr.selsalin.dostuff.domain.model.Element

/**
 * A null maximumValue means a fixed value. bestValue for min 10 and max null is 10, and with max
 * 15 it is 15.
 */
data class SpellEffectLine(
    val effectId: Int,
    /** Element of this line, or null if it has none. */
    val element: Element?,
    val minimumValue: Int,
    private val maximumValue: Int?,
    val extra: Int = 0,
    private val duration: Int = 0,
    private val isVisible: Boolean = true,
    private val zoneShape: Int = 0,
    val zoneSize: Int = 0,
    val zoneMinimumSize: Int = 0,
    val degressionStepPercent: Int = 0,
    val degressionCount: Int = 0,
) {
    // Maximum value when present, otherwise the minimum value.
    val bestValue: Int get() = maximumValue ?: minimumValue
}
