/*
 * Turns each capture-state emission into a status that pairs it with the service flags read at
 * that moment.
 */
package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.prices.StartupService
import fr.selsalin.dostuff.domain.model.prices.StartupServiceStatus
import fr.selsalin.dostuff.domain.repository.StartupServiceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Re-reads the service flags only when the capture state flow ticks, merging both into [StartupServiceStatus]. */
class ObserveStartupServiceUseCase(private val repository: StartupServiceRepository) {
    operator fun invoke(): Flow<StartupServiceStatus> =
        repository.observeState().map { capture ->
            val service = repository.status().getOrNull() ?: StartupService(false, false)
            StartupServiceStatus(service, capture)
        }
}
