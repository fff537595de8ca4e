/*
 * Hands back the repository's availability Flow directly, so invoke does not suspend and every
 * value comes from what that Flow emits.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import kotlinx.coroutines.flow.Flow

class ObserveEncyclopediaAvailabilityUseCase(
    private val repository: EncyclopediaRepository,
) {
    operator fun invoke(): Flow<EncyclopediaAvailability> = repository.observeAvailability()
}
