/*
 * Delegates a machine memory read to the repository, with no caching or transformation here.
 */
package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.MachineMemory
import fr.selsalin.dostuff.domain.repository.MachineMemoryRepository

/** Returns a one-shot machine memory snapshot. */
class GetMachineMemoryUseCase(private val repository: MachineMemoryRepository) {
    /**
     * Each call invokes read() again.
     */
    suspend operator fun invoke(): Outcome<MachineMemory> = repository.read()
}
