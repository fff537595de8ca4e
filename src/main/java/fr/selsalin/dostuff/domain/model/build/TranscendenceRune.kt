/*
 * Describes one transcendence rune: the characteristic granted, the amount, the tier and the
 * minimum item level required.
 */
package fr.selsalin.dostuff.domain.model.build

data class TranscendenceRune(
    val characteristicId: Int,
    val tier: TranscendenceTier,
    val grant: Int,
    val minimumItemLevel: Int,
    val iconId: Int,
    val name: String,
)
