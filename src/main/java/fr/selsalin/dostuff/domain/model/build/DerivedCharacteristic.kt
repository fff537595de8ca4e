package fr.selsalin.dostuff.domain.model.build

/**
 * Secondary characteristics derived from a primary characteristic: each one
 * gains one point per [sourcePerPoint] points of its [source].
 */
enum class DerivedCharacteristic(
    /** The derived characteristic's own id. */
    val characteristicId: Int,
    /** The primary characteristic whose value feeds it. */
    val source: PrimaryCharacteristic,
    /** Source points per +1 of this characteristic. */
    val sourcePerPoint: Int = 10,
) {
    /**
     * Integer division truncates: 95 chance gives 9 prospecting, and 9 gives 0.
     */
    PROSPECTING(48, PrimaryCharacteristic.CHANCE),
    ESCAPE(78, PrimaryCharacteristic.AGILITY),
    TACKLE(79, PrimaryCharacteristic.AGILITY),
    DODGE_ACTION_POINTS(27, PrimaryCharacteristic.WISDOM),
    DODGE_MOVEMENT_POINTS(28, PrimaryCharacteristic.WISDOM),
    REMOVE_ACTION_POINTS(82, PrimaryCharacteristic.WISDOM),
    REMOVE_MOVEMENT_POINTS(83, PrimaryCharacteristic.WISDOM);

    /** The flat points this characteristic gains for [sourceValue] source points. */
    fun contributionFrom(sourceValue: Int): Int = sourceValue / sourcePerPoint
}
