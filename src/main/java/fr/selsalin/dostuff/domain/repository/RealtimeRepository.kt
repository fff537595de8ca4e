package fr.selsalin.dostuff.domain.repository

import kotlinx.coroutines.flow.Flow

/**
 * Raw event stream. Parsing the strings is left to collectors.
 */
interface RealtimeRepository {

    /** Incoming serialized update events. */
    fun events(): Flow<String>
}
