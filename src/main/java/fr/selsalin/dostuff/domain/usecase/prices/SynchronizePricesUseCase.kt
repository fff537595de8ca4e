package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceSyncState
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import fr.selsalin.dostuff.domain.repository.PriceServiceRepository
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import kotlinx.coroutines.flow.first

/**
 * Synchronizes the price catalogue for [server].
 *
 * The flow is a check-then-download with publication only on change:
 * 1. Mark the status [PriceSyncState.Checking], carrying the last ready state if it is
 *    for the same server, then read the last-known version from the local catalogue.
 * 2. Ask the service for the *version* only. If it matches the local catalogue, the
 *    local prices are kept: report success and do not download.
 * 3. Otherwise download the full catalogue, write it with
 *    [PriceCatalogRepository.replace], then re-read the catalogue for the item count
 *    and publish [PriceSyncState.Ready].
 *
 * Any failure is published as [PriceSyncState.Failed] and returned as an
 * [Outcome.Failure] carrying the [DomainError].
 */
class SynchronizePricesUseCase(
    private val catalog: PriceCatalogRepository,
    private val service: PriceServiceRepository,
    private val status: PriceStatusRepository,
    private val clock: Clock,
) {

    suspend operator fun invoke(server: GameServer): Outcome<PriceSyncState.Ready> {
        // The last ready state only serves as fallback when it belongs to this server.
        val previousReady = status.observeSync().first().lastReady?.takeIf { it.server == server }
        // Checking is published before any read, so even a failing catalogue read leaves observers
        // a Checking-then-Failed sequence that still carries the old ready state.
        status.setSync(PriceSyncState.Checking(previous = previousReady))

        // The local last-known catalogue info (null when nothing is stored yet).
        val current = when (val stored = catalog.info(server)) {
            is Outcome.Success -> stored.value
            is Outcome.Failure -> return fail(stored.error, previousReady)
        }

        // The lightweight version check.
        val remote = when (val fetched = service.fetchVersion(server)) {
            is Outcome.Success -> fetched.value
            is Outcome.Failure -> return fail(fetched.error, previousReady)
        }

        // State published when the local prices are kept.
        val versionReady = PriceSyncState.Ready(
            server = server,
            version = remote.version,
            itemCount = current?.itemCount ?: remote.itemCount,
            syncedAtEpochMilli = current?.syncedAtEpochMilli,
            checkedAtEpochMilli = clock.nowEpochMilli(),
        )

        // Already current → keep the local prices, no download.
        if (current != null && current.version == remote.version) {
            // Here current is non-null, so the stored item count and sync time are kept and only
            // the checked time is new.
            return reached(versionReady)
        }

        // Otherwise download the full catalogue, passing the local version if any.
        val catalogue = when (val fetched = service.fetchCatalogue(server, current?.version)) {
            is Outcome.Success -> {
                // Null means nothing new to download: keep the local prices.
                fetched.value ?: return reached(versionReady)
            }
            is Outcome.Failure -> return fail(fetched.error, previousReady)
        }

        // One timestamp is stored with the catalogue and published as both synced and checked
        // time, so the stored and reported sync times match.
        val syncedAt = clock.nowEpochMilli()
        when (val replaced = catalog.replace(catalogue, syncedAt)) {
            is Outcome.Success -> Unit
            is Outcome.Failure -> return fail(replaced.error, previousReady)
        }

        // If the store cannot report an item count, fall back to the downloaded catalogue.
        val readyVersion = catalogue.version
        // A failed re-read does not fail the sync because the new catalogue is already written.
        val itemCount = when (val stored = catalog.info(server)) {
            is Outcome.Success -> stored.value?.itemCount ?: catalogue.items.size
            is Outcome.Failure -> catalogue.items.size
        }

        val ready = PriceSyncState.Ready(
            server = server,
            version = readyVersion,
            itemCount = itemCount,
            syncedAtEpochMilli = syncedAt,
            checkedAtEpochMilli = syncedAt,
        )
        return reached(ready)
    }

    /**
     * Every success path goes through here so the published state and the returned value are
     * always the same object.
     */
    private suspend fun reached(ready: PriceSyncState.Ready): Outcome<PriceSyncState.Ready> {
        status.setSync(ready)
        return Outcome.Success(ready)
    }

    /**
     * Failed always carries the ready state from before this run, never versionReady, so a failure
     * after the version check does not expose the newly fetched version.
     */
    private suspend fun fail(
        error: DomainError,
        previousReady: PriceSyncState.Ready?,
    ): Outcome<PriceSyncState.Ready> {
        status.setSync(
            PriceSyncState.Failed(
                error = error,
                previous = previousReady,
                failedAtEpochMilli = clock.nowEpochMilli(),
            ),
        )
        return Outcome.Failure(error)
    }
}
