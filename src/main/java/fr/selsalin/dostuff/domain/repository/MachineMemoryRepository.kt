/*
 * Declares one suspending read of physical memory, returned inside an Outcome.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.MachineMemory

/** Samples the machine's physical memory. */
interface MachineMemoryRepository {

    suspend fun read(): Outcome<MachineMemory>
}
