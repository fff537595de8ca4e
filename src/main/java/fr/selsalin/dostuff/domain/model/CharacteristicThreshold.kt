/*
 * Pairs a characteristic id with a minimum value, which defaults to 0.
 */
package fr.selsalin.dostuff.domain.model

data class CharacteristicThreshold(
    val characteristicId: Int,
    val minimum: Int = 0,
)
