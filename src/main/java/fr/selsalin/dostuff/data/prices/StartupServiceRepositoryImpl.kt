/*
 * Runs the startup task's status, install and remove calls on the IO dispatcher, and turns
 * repeated reads of the capture status file into a flow of domain capture states. Only status
 * wraps its call in outcomeCatching; install and remove return the task's own Outcome. The
 * observed flow keeps polling until its collector cancels it.
 */
package fr.selsalin.dostuff.data.prices

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.prices.capture.CaptureStatusFile
import fr.selsalin.dostuff.data.prices.capture.mapper.CaptureStatusMapper
import fr.selsalin.dostuff.data.prices.capture.windows.StartupTask
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.StartupService
import fr.selsalin.dostuff.domain.repository.StartupServiceRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class StartupServiceRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val task: StartupTask,
    private val statusFile: CaptureStatusFile,
    private val pollMillis: Long = POLL_MILLIS,
) : StartupServiceRepository {

    override suspend fun status(): Outcome<StartupService> =
        withContext(dispatchers.io) {
            outcomeCatching(TASK) { task.status() }
        }

    override suspend fun install(): Outcome<Unit> =
        withContext(dispatchers.io) { task.install() }

    override suspend fun remove(): Outcome<Unit> =
        withContext(dispatchers.io) { task.remove() }

    // Polls the status file every pollMillis; a missing status is emitted as null.
    override fun observeState(): Flow<CaptureState?> =
        flow {
            while (true) {
                // Only the file read and mapping switch to IO; emit stays outside withContext
                // because a flow builder may not emit from another context.
                val state = withContext(dispatchers.io) {
                    statusFile.read()?.let(CaptureStatusMapper::toDomain)
                }
                emit(state)
                // With the default 5_000L, a changed status can surface up to about five seconds
                // late.
                delay(pollMillis)
            }
        }.distinctUntilChanged()

    private companion object {
        const val TASK = "startup task"
        const val POLL_MILLIS = 5_000L
    }
}
