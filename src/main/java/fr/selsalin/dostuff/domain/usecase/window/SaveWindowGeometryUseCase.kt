/*
 * Passes the geometry to the repository's save call, with no checks of its own.
 */
package fr.selsalin.dostuff.domain.usecase.window

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.WindowGeometry
import fr.selsalin.dostuff.domain.repository.WindowGeometryRepository

/**
 * Persists the given [WindowGeometry] through the repository.
 */
class SaveWindowGeometryUseCase(
    private val repository: WindowGeometryRepository,
) {
    /**
     * The repository's Outcome, success or failure, is returned to the caller as is.
     */
    suspend operator fun invoke(geometry: WindowGeometry): Outcome<Unit> = repository.save(geometry)
}
