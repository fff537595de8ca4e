/*
 * Sends a heartbeat through the analytics repository every 30 seconds while the usage statistics
 * preference is enabled, starting or stopping as that setting changes.
 */
package fr.selsalin.dostuff.domain.usecase.analytics

import fr.selsalin.dostuff.domain.repository.ClientAnalyticsRepository
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive

class RunClientHeartbeatUseCase(
    private val preferences: PreferencesRepository,
    private val service: ClientAnalyticsRepository,
) {
    suspend operator fun invoke() {
        // Only changes of the flag pass through, and collectLatest cancels the running loop when
        // it flips, so turning it off stops heartbeats.
        preferences.observe()
            .map { it.usageStatistics }
            .distinctUntilChanged()
            .collectLatest { enabled ->
                if (!enabled) return@collectLatest
                while (coroutineContext.isActive) {
                    try {
                        service.heartbeat()
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation ends the loop instead of being swallowed
                        // by the catch below.
                        throw e
                    } catch (_: Exception) {
                        // Failed heartbeats are ignored; the next one follows after the delay
                    }
                    // The first heartbeat is sent at once, and this wait follows every attempt.
                    delay(30_000L)
                }
            }
    }
}
