/*
 * Hands callers the repository's app update StateFlow, which always holds a current value.
 */
package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.model.AppUpdate
import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import kotlinx.coroutines.flow.StateFlow

/** Exposes the repository's app update state. */
class ObserveAppUpdateUseCase(private val repository: AppUpdateRepository) {
    /**
     * Not suspending; returns the property.
     */
    operator fun invoke(): StateFlow<AppUpdate> = repository.state
}
