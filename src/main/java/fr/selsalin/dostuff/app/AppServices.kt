package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.data.prices.capture.CapturedCharacterLog
import fr.selsalin.dostuff.data.prices.capture.CapturedCharacterRelay
import fr.selsalin.dostuff.data.prices.capture.CapturedPriceLog
import fr.selsalin.dostuff.data.prices.capture.CapturedPriceRelay
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.repository.CharacterStateRepository
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import fr.selsalin.dostuff.domain.usecase.about.CheckAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.analytics.RunClientHeartbeatUseCase
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceContributionUseCase
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceSyncUseCase
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.Koin

/**
 * The lambda only serves to name the logger after this file.
 */
private val logger = KotlinLogging.logger {}

/**
 * The background work of the window app, which no screen starts: the usage heartbeat, the price
 * sync, the price contribution (the app's own capture), the relays that carry what the capture
 * service logged into the local price catalogue and character registry, and the automatic release
 * check (the window shows the update panel when it offers a release).
 */
class AppServices(private val koin: Koin) {
    private var job: Job? = null

    /** Starts every service once; a second call while they run does nothing. */
    fun start() {
        if (job != null) return
        val supervisor = SupervisorJob()
        job = supervisor
        val failures = CoroutineExceptionHandler { _, failure ->
            logger.error(failure) { "A background service stopped on a failure" }
        }
        val scope = CoroutineScope(supervisor + koin.get<DispatcherProvider>().default + failures)
        val clock = koin.get<Clock>()
        val catalog = koin.get<PriceCatalogRepository>()
        val characters = koin.get<CharacterStateRepository>()

        // Each use case runs until cancelled, following the preferences on its own.
        scope.launch { koin.get<RunClientHeartbeatUseCase>()() }
        scope.launch { koin.get<RunPriceSyncUseCase>()() }
        scope.launch {
            // What the app captures itself goes into the same stores as what the relays bring in
            // from the capture service.
            koin.get<RunPriceContributionUseCase>()(
                onObservation = { server, observation ->
                    catalog.apply(server, listOf(observation), clock.nowEpochMilli()).logFailure("captured price")
                },
                onCharacter = { observation -> characters.apply(observation).logFailure("captured character") },
            )
        }
        scope.launch {
            val dispatchers = koin.get<DispatcherProvider>()
            val prices = CapturedPriceRelay(CapturedPriceLog(koin.get()), catalog, clock, dispatchers)
            val characterRelay = CapturedCharacterRelay(CapturedCharacterLog(koin.get()), characters, dispatchers)
            // A relay that fails keeps its backlog, and the next pass sends it again.
            while (isActive) {
                prices.synchronize().logFailure("relayed prices")
                characterRelay.synchronize().logFailure("relayed characters")
                delay(RELAY_INTERVAL_MILLIS)
            }
        }
        scope.launch { koin.get<CheckAppUpdateUseCase>()() }
        logger.info { "Background services started" }
    }

    /** Cancels every service and waits a short while for them to wind down. */
    fun stop() {
        val running = job ?: return
        job = null
        runBlocking {
            withTimeoutOrNull(STOP_TIMEOUT_MILLIS) { running.cancelAndJoin() }
                ?: logger.warn { "Background services still running after ${STOP_TIMEOUT_MILLIS} ms" }
        }
        logger.info { "Background services stopped" }
    }

    private fun Outcome<*>.logFailure(what: String) {
        if (this is Outcome.Failure) logger.warn { "Could not apply the $what: $error" }
    }

    private companion object {
        /** How often the capture service's logs are read, as often as its status file. */
        const val RELAY_INTERVAL_MILLIS = 5_000L
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
