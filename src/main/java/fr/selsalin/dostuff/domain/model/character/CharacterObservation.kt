package fr.selsalin.dostuff.domain.model.character

/**
 * Une information *lue par observation* sur le personnage.
 *
 * Chaque observation s'applique à un [CharacterState] via [CharacterState.applying].
 */
sealed interface CharacterObservation {
    /** Les métiers connus du personnage. */
    data class Jobs(val jobs: List<CharacterJob>) : CharacterObservation

    /** La charge actuelle et la capacité maximale. */
    data class Pods(val current: Int, val max: Int) : CharacterObservation
}
