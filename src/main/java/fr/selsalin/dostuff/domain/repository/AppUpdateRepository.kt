package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.model.AppUpdate
import kotlinx.coroutines.flow.StateFlow

/** Talks to the application distribution feed. Failures are folded into [state], never thrown. */
interface AppUpdateRepository {

    /**
     * Current update status. Failures from the actions below appear only here, so callers must
     * watch it to see them.
     */
    val state: StateFlow<AppUpdate>

    /** Contacts the feed, then reports whether a newer build exists. */
    suspend fun check()

    /** Downloads the offered build and checks its integrity. */
    suspend fun download()

    /** Replaces the running application with the downloaded build. */
    suspend fun install()

    /** Abandons an offered update until the next check. */
    suspend fun dismiss()
}
