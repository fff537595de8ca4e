package fr.selsalin.dostuff.domain.model.prices

/**
 * A value for one stat.
 *
 * @property effectId Game effect id.
 * @property value Units of that stat.
 */
data class StatValue(
    val effectId: Int,
    val value: Int,
)
