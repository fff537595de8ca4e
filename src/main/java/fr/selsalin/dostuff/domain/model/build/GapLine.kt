package fr.selsalin.dostuff.domain.model.build

/**
 * One characteristic on one item, for the gap view.
 *
 * [actual] is what the item rolls right now and [perfect] is the most it could roll: the two measure
 * the same characteristic, so their difference is what the item loses with its current roll.
 * [weightHundredths] prices that difference.
 */
data class GapLine(
    val characteristicId: Int,
    val kind: GapKind,
    val actual: Int,
    val perfect: Int,
    val weightHundredths: Int,
) {
    /** [actual] minus [perfect]. */
    val delta: Int get() = actual - perfect
}
