/*
 * Pairs the price and character observations one batch of frames yielded, with a shared empty
 * instance.
 */
package fr.selsalin.dostuff.domain.model.prices.wire

import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.model.prices.PriceObservation

/**
 * What one batch of decoded frames yielded.
 */
data class DecodedFrames(
    val prices: List<PriceObservation>,
    val characters: List<CharacterObservation>,
) {
    /**
     * A batch holding only character observations still counts as non-empty.
     */
    val isEmpty: Boolean get() = prices.isEmpty() && characters.isEmpty()

    companion object {
        val EMPTY = DecodedFrames(emptyList(), emptyList())
    }
}
