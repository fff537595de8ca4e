/*
 * Exposes the repository's machine usage Flow for callers to collect.
 */
package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.model.MachineUsage
import fr.selsalin.dostuff.domain.repository.MachineUsageRepository
import kotlinx.coroutines.flow.Flow

/** Live machine usage stream. */
class ObserveMachineUsageUseCase(private val repository: MachineUsageRepository) {
    /**
     * Callers receive updates only by collecting the returned Flow.
     */
    operator fun invoke(): Flow<MachineUsage> = repository.observe()
}
