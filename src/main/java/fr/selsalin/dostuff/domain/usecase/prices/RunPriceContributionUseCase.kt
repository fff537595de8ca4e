package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.model.prices.CaptureDriver
import fr.selsalin.dostuff.domain.model.prices.CaptureEvent
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ObservedAverage
import fr.selsalin.dostuff.domain.model.prices.ObservedListing
import fr.selsalin.dostuff.domain.model.prices.PriceContribution
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.model.prices.wire.PriceObservationDecoder
import fr.selsalin.dostuff.domain.model.prices.wire.ServerDetector
import fr.selsalin.dostuff.domain.repository.ItemNameRepository
import fr.selsalin.dostuff.domain.repository.PacketCaptureRepository
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.PriceServiceRepository
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

class RunPriceContributionUseCase(
    private val preferences: PreferencesRepository,
    private val capture: PacketCaptureRepository,
    private val service: PriceServiceRepository,
    private val names: ItemNameRepository,
    private val status: PriceStatusRepository,
    private val clock: Clock,
) {

    /**
     * Captures market prices for as long as price contribution is enabled in the preferences, and
     * contributes them to the price service: a catalogue is sent at once, listings in batches.
     *
     * @param flushIntervalMillis how often pending prices are sent while listening.
     * @param retryDelayMillis how long to wait before trying again after capture stopped or could
     *   not start.
     * @param onObservation called with each price observation attributed to a server.
     * @param onCharacter called with each character observation.
     */
    suspend operator fun invoke(
        flushIntervalMillis: Long = FLUSH_INTERVAL_MILLIS,
        retryDelayMillis: Long = RETRY_DELAY_MILLIS,
        onObservation: suspend (GameServer, PriceObservation) -> Unit = NO_OBSERVER,
        onCharacter: suspend (CharacterObservation) -> Unit = NO_CHARACTER,
    ) {
        // distinctUntilChanged keeps other preference changes from restarting capture, and
        // collectLatest cancels the running capture when the setting flips.
        PriceContributionFlow(preferences.observe()).distinctUntilChanged()
            .collectLatest { enabled ->
                if (!enabled) {
                    // Any running capture has already been cancelled by collectLatest.
                    status.setCapture(CaptureState.Off)
                    return@collectLatest
                }

                // Capture is started again after every failure, once the retry delay has passed.
                // Only an unsupported capture ends the loop.
                while (currentCoroutineContext().isActive) {
                    when (val driverOutcome = capture.driver()) {
                        is Outcome.Failure -> {
                            status.setCapture(
                                CaptureState.Failed(driverOutcome.error, clock.nowEpochMilli()),
                            )
                        }

                        is Outcome.Success -> when (val driver = driverOutcome.value) {
                            is CaptureDriver.Missing -> {
                                status.setCapture(CaptureState.DriverMissing(driver.platform))
                            }

                            is CaptureDriver.Available -> {
                                val result = listen(
                                    flushIntervalMillis = flushIntervalMillis,
                                    onObservation = onObservation,
                                    onCharacter = onCharacter,
                                )

                                // An unsupported capture leaves this enabled period for good;
                                // capture is tried again only after the setting goes off and back
                                // on.
                                if (result is DomainError.Unsupported) return@collectLatest
                            }
                        }
                    }
                    // Reached after a failure, a missing driver or a capture that ended without an
                    // unsupported error.
                    delay(retryDelayMillis)
                }
            }
    }

    /**
     * Listens to the capture events until their flow ends, flushing pending prices every
     * [flushIntervalMillis] meanwhile. Returns the error that ended the capture, if any.
     */
    private suspend fun listen(
        flushIntervalMillis: Long,
        onObservation: suspend (GameServer, PriceObservation) -> Unit,
        onCharacter: suspend (CharacterObservation) -> Unit,
    ): DomainError? {
        // A new session per capture start, so the counters and the start time begin again after
        // every retry.
        val session = Session(
            startedAtEpochMilli = clock.nowEpochMilli(),
            onObservation = onObservation,
            onCharacter = onCharacter,
        )
        // Listening is shown before any event arrives.
        session.publish()

        val terminal = Ref.ObjectRef<DomainError>()
        // coroutineScope returns only once periodicFlush has finished too; that loop never ends by
        // itself, so the cancel in the finally block is what lets listen return.
        coroutineScope {
            // The first periodic flush comes one interval after listening starts, not at once.
            val periodicFlush = launch { runPriceFlusher(flushIntervalMillis, session) }
            try {
                // The same port that onSegment checks for server selection traffic. Failures are
                // shown but collection goes on; the last error is returned once the event flow ends.
                capture.events(5555).collect(SessionEventCollector(session, terminal))
            } finally {
                // Stop the periodic flush when the capture ends.
                periodicFlush.cancel()
            }
        }
        return terminal.element
    }

    /** The server chosen in the preferences, if any. */
    private suspend fun chosenServer(): GameServer? =
        preferences.observe().first().gameServer

    /**
     * Prices waiting to be sent by [Session.flush]. A catalogue replaces the previous one, while
     * listings keep only the latest one for each item.
     *
     * Only touched while holding the session's pending lock.
     */
    private class Pending {
        var catalogue: PriceObservation.Catalogue? = null
        val listings = LinkedHashMap<Int, PriceObservation.Listing>()
    }

    /** The batch a flush will send, taken out of [Pending]. Any of the parts may be absent. */
    private class Taken(
        val catalogue: PriceObservation.Catalogue?,
        val listings: List<PriceObservation.Listing>,
    )

    /** Mutable state for one capture session. UI status is published from here too. */
    internal inner class Session(
        private val startedAtEpochMilli: Long,
        private val onObservation: suspend (GameServer, PriceObservation) -> Unit,
        private val onCharacter: suspend (CharacterObservation) -> Unit,
    ) {
        private val detector = ServerDetector()
        private val decoder = PriceObservationDecoder()
        private val pendingLock = Mutex()
        /**
         * sendingLock is always taken before pendingLock, never the other way, so a failed batch
         * is put back before another flush of the same server takes its batch.
         */
        private val sendingLock = Mutex()
        /** Pending prices, kept apart for each server. */
        private val pending = LinkedHashMap<GameServer, Pending>()

        private var lastServer: GameServer? = null
        private var lastObservationAtEpochMilli: Long? = null
        private var sentAverages = 0
        private var sentListings = 0
        private var dropped = 0
        private var lastFailure: DomainError? = null

        suspend fun publish() {
            status.setCapture(
                CaptureState.Listening(
                    server = lastServer,
                    startedAtEpochMilli = startedAtEpochMilli,
                    lastObservationAtEpochMilli = lastObservationAtEpochMilli,
                    sentAverages = sentAverages,
                    sentListings = sentListings,
                    dropped = dropped,
                    lastFailure = lastFailure,
                ),
            )
        }

        /** A resolved host name may tell which server is being joined. */
        suspend fun onResolved(event: CaptureEvent.Resolved) {
            detector.resolved(event.hostName, event.addresses)
                ?.let { learned(it) }
        }

        suspend fun onSegment(event: CaptureEvent.Segment) {
            val segment = event.segment

            // Traffic sent to the game port may tell which server is being played.
            if (segment.destination.port == 5555) {
                detector.selection(segment)?.let { learned(it) }
            }

            val fed = decoder.feed(segment, event.capturedAtEpochMilli)
            if (fed.isEmpty) return

            // Character observations are passed on whether or not there are prices.
            for (character in fed.characters) onCharacter(character)

            if (fed.prices.isEmpty()) return

            // The server is known from the address the segment came from; otherwise fall back on
            // the server chosen in the preferences.
            val server = detector.serverOf(segment.source.address) ?: chosenServer()
            fed.prices.forEach { attribute(it, server, event.capturedAtEpochMilli) }
        }

        /**
         * An observation the driver has already decoded. [CaptureEvent.Observed.server] takes
         * precedence over the server chosen in the preferences.
         */
        suspend fun onObserved(event: CaptureEvent.Observed) {
            val server = event.server ?: chosenServer()
            attribute(event.observation, server, event.capturedAtEpochMilli)
        }

        suspend fun onCharacterObserved(event: CaptureEvent.Character) = onCharacter(event.observation)

        /** Records the detected server and, if none is chosen yet, stores it in the preferences. */
        private suspend fun learned(server: GameServer) {
            lastServer = server
            // Checked first so the preferences are written only when no server is chosen.
            if (chosenServer() == null) {
                // Write only if still unchosen, so a choice made meanwhile is not overwritten.
                preferences.update { current ->
                    if (current.gameServer == null) current.copy(gameServer = server) else current
                }
            }
            publish()
        }

        private suspend fun attribute(
            observation: PriceObservation,
            server: GameServer?,
            capturedAtEpochMilli: Long,
        ) {
            // Without a known server the observation is dropped rather than filed under a wrong one.
            if (server == null) {
                // One count per observation, however many items it holds.
                dropped++
                publish()
                return
            }

            lastServer = server
            // Observers see the observation before it is buffered, whether or not it is later
            // sent.
            onObservation(server, observation)

            var flushNow = false
            pendingLock.withLock {
                // Buckets are never removed, so flushAll visits every server seen in this session.
                val bucket = pending.getOrPut(server) { Pending() }
                when (observation) {
                    is PriceObservation.Catalogue -> {
                        // A catalogue replaces the previous one and is sent at once.
                        bucket.catalogue = observation
                        flushNow = true
                    }

                    is PriceObservation.Listing -> {
                        // A new listing for an item overwrites the previous one.
                        bucket.listings[observation.itemId] = observation
                        // The map is keyed by item id, so the trigger counts distinct items: 60
                        // listings for 40 items leave 40 pending and no flush.
                        if (bucket.listings.size >= MAXIMUM_PENDING_LISTINGS) flushNow = true
                    }
                }
            }
            lastObservationAtEpochMilli = capturedAtEpochMilli
            publish()

            if (!flushNow) return

            // The flush runs only after pendingLock is released: flush takes that lock again, and
            // a kotlinx Mutex is not reentrant, so calling it inside the lock would suspend
            // forever.
            flush(server)
        }

        /** Sends the deposits still pending at the price service, then every server's pending prices. */
        suspend fun flushAll() {
            // Deposits already pending at the service go out before this session's new batches.
            service.flushPending()
            // The keys are copied so each flush can take pendingLock; a server added meanwhile
            // waits for the next pass.
            val servers = pendingLock.withLock { pending.keys.toList() }
            for (server in servers) flush(server)
        }

        private suspend fun flush(server: GameServer) {
            // Flushes run one at a time, from taking the batch to publishing the result.
            sendingLock.withLock {
                val taken = pendingLock.withLock {
                    val bucket = pending[server] ?: return@withLock null
                    val catalogue = bucket.catalogue
                    // At most ten times the flush trigger in one batch.
                    val listings = bucket.listings.values.take(MAXIMUM_PENDING_LISTINGS * 10)
                    Taken(catalogue, listings).also {
                        // Remove only the taken listings; the rest waits for a later flush.
                        bucket.catalogue = null
                        it.listings.forEach { listing -> bucket.listings.remove(listing.itemId) }
                    }
                }

                if (taken == null) return@withLock
                // With nothing taken there is no call to the service and no publish.
                if (taken.catalogue == null && taken.listings.isEmpty()) return@withLock

                val contribution = contributionOf(server, taken.catalogue, taken.listings)

                when (val written = service.contribute(contribution)) {
                    is Outcome.Success -> {
                        sentAverages += contribution.averages.size
                        sentListings += contribution.listings.size
                        lastFailure = null
                    }

                    is Outcome.Failure -> {
                        // Put the failed batch back; what has arrived since takes precedence.
                        pendingLock.withLock {
                            val bucket = pending.getOrPut(server) { Pending() }
                            // A catalogue or listing that arrived during the failed send is newer
                            // and is kept; the failed one fills only the gaps.
                            if (bucket.catalogue == null) bucket.catalogue = taken.catalogue
                            taken.listings.forEach { listing ->
                                bucket.listings.putIfAbsent(listing.itemId, listing)
                            }
                        }
                        // Kept until a later send succeeds.
                        lastFailure = written.error
                    }
                }
                publish()
            }
        }

        /**
         * Replaces the Listening status until the next publish.
         */
        suspend fun failed(error: DomainError) {
            status.setCapture(CaptureState.Failed(error, clock.nowEpochMilli()))
        }

        /**
         * Assembles a [PriceContribution] for the items found, with the names known to the item
         * name repository. Items without a known name are sent without one.
         */
        private suspend fun contributionOf(
            server: GameServer,
            catalogue: PriceObservation.Catalogue?,
            listings: List<PriceObservation.Listing>,
        ): PriceContribution {
            val ids = HashSet<Int>()
            catalogue?.averagesByItem?.keys?.let { ids.addAll(it) }
            listings.mapTo(ids) { it.itemId }

            // A failed name lookup gives an empty map, so the contribution is still sent, without
            // names.
            val known: Map<Int, String> = names.namesOf(ids).getOrNull().orEmpty()

            // The newest time of both parts, 0 for an absent part: a catalogue at 1_000 with
            // listings at 900 and 1_200 gives 1_200. Both parts are never absent here.
            val observedAt = maxOf(
                catalogue?.observedAtEpochMilli ?: 0L,
                listings.maxOfOrNull { it.observedAtEpochMilli } ?: 0L,
            )

            return PriceContribution(
                server = server,
                observedAtEpochMilli = observedAt,
                averages = catalogue?.averagesByItem?.map { (itemId, averagePrice) ->
                    ObservedAverage(
                        itemId = itemId,
                        kamas = averagePrice,
                        name = known[itemId],
                        observedAtEpochMilli = catalogue.observedAtEpochMilli,
                    )
                }.orEmpty(),
                listings = listings.map { listing ->
                    ObservedListing(
                        itemId = listing.itemId,
                        lots = listing.lots,
                        name = known[listing.itemId],
                        observedAtEpochMilli = listing.observedAtEpochMilli,
                    )
                },
            )
        }
    }

    private companion object {
        /** How often pending prices are flushed by default while listening. */
        const val FLUSH_INTERVAL_MILLIS = 2_000L
        const val RETRY_DELAY_MILLIS = 30_000L
        /** Number of pending listings for one server that triggers a flush. */
        const val MAXIMUM_PENDING_LISTINGS = 50
        val NO_OBSERVER: suspend (GameServer, PriceObservation) -> Unit = { _, _ -> }
        val NO_CHARACTER: suspend (CharacterObservation) -> Unit = { }
    }
}
