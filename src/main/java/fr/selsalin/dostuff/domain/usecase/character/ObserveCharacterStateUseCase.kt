package fr.selsalin.dostuff.domain.usecase.character

import fr.selsalin.dostuff.domain.model.character.CharacterState
import fr.selsalin.dostuff.domain.repository.CharacterStateRepository
import kotlinx.coroutines.flow.Flow

/** Observes the character state as a flow from the repository. */
class ObserveCharacterStateUseCase(private val repository: CharacterStateRepository) {
    /**
     * Returns the repository flow directly, with no mapping or filtering added here.
     */
    operator fun invoke(): Flow<CharacterState> = repository.observe()
}
