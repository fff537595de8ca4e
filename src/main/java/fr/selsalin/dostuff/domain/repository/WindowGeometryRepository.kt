package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.WindowGeometry

/** Persists the main window's position and size between sessions. */
interface WindowGeometryRepository {

    /**
     * A null geometry is a success with nothing stored to restore.
     */
    suspend fun load(): Outcome<WindowGeometry?>

    suspend fun save(geometry: WindowGeometry): Outcome<Unit>
}
