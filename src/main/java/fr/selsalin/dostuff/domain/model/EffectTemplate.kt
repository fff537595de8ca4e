package fr.selsalin.dostuff.domain.model

/**
 * A text pattern for an effect, linked to a characteristic.
 */
data class EffectTemplate(
    val id: Int,
    val pattern: String,
    val isInPercent: Boolean,
    val characteristicId: Int,
    val iconReference: Int,
    val isRemoval: Boolean,
)
