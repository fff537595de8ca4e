package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome

/** Reads the installation-scoped anonymous client identifier used for privacy-safe telemetry. */
interface ClientIdentityRepository {
    /**
     * Returns the identifier as a string, or a failed Outcome if it cannot be read.
     */
    suspend fun get(): Outcome<String>
}
