package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceSyncState
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import fr.selsalin.dostuff.domain.repository.RealtimeRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Keeps the prices of the selected game server in sync: a fallback loop requests a
 * pass every interval, and realtime events on the server's price topic request one
 * immediately. When syncing is disabled or no server is selected, the sync state is
 * set to off.
 */
class RunPriceSyncUseCase(
    private val preferences: PreferencesRepository,
    private val synchronize: SynchronizePricesUseCase,
    private val status: PriceStatusRepository,
    private val realtime: RealtimeRepository? = null
) {
    suspend operator fun invoke(intervalMillis: Long = FALLBACK_INTERVAL_MILLIS) {
        preferences.observe()
            .map { Choice(it.gameServer, it.priceSync) }
            .distinctUntilChanged()
            .collectLatest { choice ->
                val server = choice.server
                if (choice.enabled && server != null) {
                    // A newer distinct choice makes collectLatest cancel this scope, stopping both
                    // loops and any synchronize call still running.
                    coroutineScope {
                        // Conflated so that pending requests collapse into a single pass.
                        val requests = Channel<Unit>(Channel.CONFLATED)
                        launch {
                            while (currentCoroutineContext().isActive) {
                                // The first request is sent at once, so syncing starts without
                                // waiting an interval.
                                requests.send(Unit)
                                delay(intervalMillis)
                            }
                        }
                        launch {
                            // Without a realtime repository, this coroutine ends at once and only
                            // the fallback loop requests passes.
                            realtime?.events()?.collect { topic ->
                                if (topic == "dostuff/v2/prices/${server.id}") {
                                    requests.send(Unit)
                                }
                            }
                        }
                        // The channel is never closed, so this loop only ends when the scope is
                        // cancelled. A request sent during a pass is kept once, so one more pass
                        // follows.
                        for (request in requests) {
                            synchronize(server)
                        }
                    }
                } else {
                    status.setSync(PriceSyncState.Off)
                }
            }
    }

    /**
     * Data class equality lets distinctUntilChanged skip emissions where neither field changed.
     */
    private data class Choice(val server: GameServer?, val enabled: Boolean)

    private companion object {
        /** Default interval of the fallback loop. */
        const val FALLBACK_INTERVAL_MILLIS = 5_000L
    }
}
