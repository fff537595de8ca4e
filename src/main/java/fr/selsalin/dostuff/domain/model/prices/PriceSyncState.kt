/*
 * Tracks price syncing as off, checking, ready or failed, keeping the prior Ready through checks
 * and failures so lastReady survives refreshes.
 */
package fr.selsalin.dostuff.domain.model.prices

import fr.selsalin.dostuff.domain.error.DomainError

/** Lifecycle of price syncing. */
sealed interface PriceSyncState {

    /** Sync is off. */
    data object Off : PriceSyncState

    /**
     * A refresh in progress, holding any earlier Ready.
     */
    data class Checking(val previous: Ready?) : PriceSyncState

    data class Ready(
        val server: GameServer,
        val version: String,
        val itemCount: Int,
        val syncedAtEpochMilli: Long?,
        val checkedAtEpochMilli: Long,
    ) : PriceSyncState

    /**
     * A failed refresh; previous keeps the older result.
     */
    data class Failed(
        val error: DomainError,
        val previous: Ready?,
        val failedAtEpochMilli: Long,
    ) : PriceSyncState

    /** The last-known-good state, regardless of whether a refresh succeeded. */
    val lastReady: Ready? get() = when (this) {
        // Off has no history.
        Off -> null
        is Checking -> previous
        is Ready -> this
        is Failed -> previous
    }
}
