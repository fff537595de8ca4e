package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.app.di.AppKoin
import fr.selsalin.dostuff.data.preferences.PollingPreferencesRepositoryImpl
import fr.selsalin.dostuff.data.prices.capture.CaptureStatusFile
import fr.selsalin.dostuff.data.prices.capture.CapturedCharacterLog
import fr.selsalin.dostuff.data.prices.capture.CapturedPriceLog
import fr.selsalin.dostuff.data.prices.capture.ServicePacketCapture
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceContributionUseCase
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

private val logger = KotlinLogging.logger {}

/**
 * The entry point of the detached packet-capture process. It runs the capture service and records
 * the prices and characters it observes; there is no window behind it.
 */
object CaptureServiceMain {
    fun run(args: List<String>): Int {
        val koin = AppKoin.start().koin
        try {
            val directories: AppDirectories = koin.get()
            val jsonFileStore: JsonFileStore = koin.get()
            val dispatchers: DispatcherProvider = koin.get()
            val clock: Clock = koin.get()
            // The lock is taken before the capture logs are truncated, so a second instance never
            // wipes the logs of the one already running. A null here, whether the lock is held
            // elsewhere or could not be taken, ends the run with exit code 0.
            val lock = acquireLock(directories.dataDirectory)
            if (lock == null) {
                logger.info { "Another capture service is already running; exiting" }
                return 0
            }
            // Closing the channel releases the lock, whether service.run returns or throws.
            lock.use {
                logger.info { "Capture service starting" }
                val preferencesRepository =
                    PollingPreferencesRepositoryImpl(directories, jsonFileStore, dispatchers)
                val captureRepository = ServicePacketCapture(dispatchers, clock)
                val runCapture =
                    RunPriceContributionUseCase(
                        preferences = preferencesRepository,
                        capture = captureRepository,
                        service = koin.get(),
                        names = koin.get(),
                        status = koin.get(),
                        clock = clock,
                    )
                val capturedPrices = CapturedPriceLog(directories)
                // Each run starts with empty capture logs.
                capturedPrices.truncate()
                val capturedCharacters = CapturedCharacterLog(directories)
                capturedCharacters.truncate()
                val service =
                    CaptureService(
                        preferencesRepository = preferencesRepository,
                        runPriceContribution = runCapture,
                        priceStatusRepository = koin.get(),
                        statusFile = CaptureStatusFile(directories, jsonFileStore),
                        clock = clock,
                        // The command line of this process, when the platform reports it.
                        processIdentifier = ProcessHandle.current().info().command().orElse(null),
                        onPricesUpdated = { server, observation ->
                            capturedPrices.append(server, observation)
                        },
                        onCharacterObserved = { observation ->
                            capturedCharacters.append(observation)
                        },
                    )
                runBlocking {
                    service.run()
                }
            }
            return 0
        } finally {
            // Runs on every exit path, including the early return when the lock is not taken.
            GlobalContext.stopKoin()
        }
    }

    /**
     * Holds an exclusive lock on a file in the data directory for the lifetime of the process, and
     * returns null when another instance already holds it. If the lock cannot be taken because of
     * an I/O failure, null is returned as well and the failure is logged.
     */
    private fun acquireLock(dataDirectory: Path): FileChannel? =
        try {
            Files.createDirectories(dataDirectory)
            val lockFile = dataDirectory.resolve("capture-service.lock")
            val channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // tryLock does not wait; it returns null when another process holds the lock.
            val lock = channel.tryLock()
            if (lock == null) {
                // Closed so that a failed attempt leaves no file handle open.
                channel.close()
                null
            } else {
                // The channel is returned, not the lock: the lock stays valid while the channel is
                // open, and closing the channel releases it.
                channel
            }
        } catch (alreadyHeld: OverlappingFileLockException) {
            logger.info { "The capture service lock is held: ${alreadyHeld.message}" }
            null
        } catch (anIoFailure: IOException) {
            logger.warn(anIoFailure) { "The capture service lock could not be taken; running without it" }
            null
        }
}
