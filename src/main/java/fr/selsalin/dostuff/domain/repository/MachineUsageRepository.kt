/*
 * Usage values come as a Flow, with no Outcome around each one.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.model.MachineUsage
import kotlinx.coroutines.flow.Flow

/** Observable host CPU/RAM usage. */
interface MachineUsageRepository {

    fun observe(): Flow<MachineUsage>
}
