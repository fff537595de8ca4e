package fr.selsalin.dostuff.data.prices.capture.windows

import io.github.oshai.kotlinlogging.KotlinLogging
import fr.selsalin.dostuff.data.prices.capture.helper.HelperProtocol
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.CaptureEvent
import fr.selsalin.dostuff.domain.model.prices.GameServer
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Named after this file's facade class by the lambda form of KotlinLogging.logger.
 */
private val logger = KotlinLogging.logger {}

/**
 * Drives an *elevated* helper process for the capture work a normal process cannot do.
 *
 * Each call to [events] starts a fresh helper, waits for it to connect back on a
 * loopback socket, then streams what the helper decodes — until the caller stops
 * collecting. Stopping the collection ends the session ([Session.close] closes the
 * sockets and the helper process).
 *
 * ### Scope
 *
 * [events] collections are serialized by a one-slot semaphore, so only one helper runs
 * at a time. The slot is released when the collection ends, even when the exit is
 * exceptional.
 */
class ElevatedHelperCapture(
    private val dispatchers: DispatcherProvider,
    private val launcher: HelperLauncher,
    private val clock: Clock = Clock.system,
    /**
     * How long to wait for the helper to connect back.
     */
    private val acceptTimeoutMillis: Long = 90_000L,
    /**
     * How long the helper may stay silent before the socket read gives up.
     */
    private val readTimeoutMillis: Long = 30_000L,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * One helper per [events] collection, and never two at once.
     */
    private val slot = Semaphore(permits = 1)

    fun events(gamePort: Int): Flow<CaptureEvent> = callbackFlow {
        // Suspends until the previous collection has run its finally block.
        slot.acquire()
        val session = Session(gamePort)
        try {
            // Socket accept and reads block, so they run on the IO dispatcher and never on the
            // collector's thread.
            launch(dispatchers.io) { session.run(this@callbackFlow) }
            // Cancelling the collection closes the sockets, which unblocks the session coroutine.
            awaitClose { session.close() }
        } finally {
            // Close the session before releasing the slot, so that the next session never
            // overlaps this one's sockets and helper.
            session.close()
            slot.release()
        }
    }.buffer(capacity = SocketBufferCapacity)

    /** One attempt. Dies with its collection. */
    private inner class Session(private val gamePort: Int) {
        // Unbound until listen, which binds it to a port chosen by the system.
        private val server = ServerSocket()

        /** Kept so that [close] can close the accepted socket. */
        @Volatile
        private var connection: Socket? = null
        @Volatile
        private var process: HelperProcess? = null
        @Volatile
        private var closed = false

        suspend fun run(scope: ProducerScope<CaptureEvent>) {
            // listen returns its own error, and the catches below turn the way it was stopped into
            // an error, or into null when there is nothing to report.
            val failure: DomainError? = try {
                listen(scope)
            } catch (failure: IOException) {
                // Closing the sockets makes a blocked `accept` or read throw, and that is the
                // normal way this session ends. It must not be reported as a failure.
                if (closed) null else DomainError.Storage("capture helper", failure)
            } catch (failure: LinkageError) {
                // LinkageError is an Error, not an Exception, so it would pass the other catches.
                DomainError.Storage("elevation", failure)
            } catch (failure: ClosedSendChannelException) {
                // The collector left. There is nobody to report to.
                null
            }

            // A failure that happened because the session was closed is not a failure: nobody
            // is listening.
            if (failure != null && !closed) {
                logger.warn { "The capture helper stopped: $failure" }
                // The collector may have left since the check above.
                try {
                    scope.send(CaptureEvent.Failed(failure))
                } catch (_: ClosedSendChannelException) {
                    logger.debug { "The collector left before the failure could be reported" }
                }
            }
            // Closing the channel lets awaitClose return, which runs the finally block and frees
            // the slot.
            scope.close()
        }

        private suspend fun listen(scope: ProducerScope<CaptureEvent>): DomainError? {
            // Loopback only. The helper is elevated; nothing but this machine has any
            // business speaking to it, and the token below tells the helper apart from
            // other local processes.
            server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), /* backlog = */ 1)
            // The accept timeout is only the polling step, not the deadline: 90_000 ms becomes 250
            // ms, so the helper's exit and the session's closing are checked four times a second.
            // At least 1 ms, because a timeout of 0 would make accept wait forever.
            server.soTimeout = acceptTimeoutMillis.coerceAtMost(250).toInt().coerceAtLeast(1)

            val token = newToken()

            // Stored so that close can stop the helper even while accept is still blocked.
            val process = when (val launch = launcher.launch(server.localPort, token, gamePort)) {
                is HelperLaunch.Refused ->
                    return DomainError.Unsupported("elevation")
                is HelperLaunch.Failed -> {
                    logger.warn(launch.cause) { launch.reason }
                    return DomainError.Storage("elevation", launch.cause)
                }
                is HelperLaunch.Started -> launch.process
            }.also { synchronized(this@Session) { if (closed) it.close() else this.process = it } }

            val connection = accept(process)
                ?: return DomainError.Storage("capture helper", null)
            this.connection = connection
            // Once the helper is connected, nobody else may connect.
            server.close()

            // A helper silent for longer than this makes the read throw SocketTimeoutException, an
            // IOException that run reports as a failure unless the session was closed.
            connection.soTimeout = readTimeoutMillis.toInt()
            val reader = BufferedReader(InputStreamReader(connection.getInputStream(), Charsets.UTF_8))

            // The first message is not data. It is proof of identity: a loopback socket
            // can be dialled by anything on the machine, and the token is the only thing
            // that tells another process apart from the helper we just launched.
            val hello = reader.readLine()?.let(HelperProtocol::decode)
            // A missing, undecodable or wrong first line ends the session before any event is
            // sent.
            if (hello == null || hello.type != "hello" || hello.token != token) {
                logger.warn { "The process that connected is not the helper that was launched" }
                return DomainError.Storage("capture helper token", null)
            }
            logger.info { "The capture helper is connected" }

            while (true) {
                val line = reader.readLine()
                    ?: // The helper's own end of the stream.
                    return if (closed) null else DomainError.Storage("capture helper", null)

                // A line that cannot be decoded ends the session instead of being skipped.
                val message = HelperProtocol.decode(line)
                    ?: return DomainError.Storage("capture helper line", null)

                when (message.type) {
                    "failed" -> return DomainError.Storage("capture helper: ${message.message}", null)
                    "status" -> logger.info { "Capture helper: ${message.message}" }
                    // The heartbeat gives the read timeout something to see while the helper
                    // has nothing else to report.
                    "alive" -> logger.debug { "Capture helper heartbeat" }
                    "character" -> HelperProtocol.characterOf(message)?.let { observation ->
                        scope.send(
                            CaptureEvent.Character(observation, capturedAtEpochMilli = clock.nowEpochMilli()),
                        )
                    }
                    "listing", "catalogue" -> {
                        // Each observation is stamped with the clock when its line is read.
                        HelperProtocol.observationOf(message, fallbackEpochMilli = clock.nowEpochMilli())
                            ?.let { observation ->
                                val server = message.server?.let { GameServer.byId(it) }
                                scope.send(
                                    CaptureEvent.Observed(
                                        observation = observation,
                                        capturedAtEpochMilli = observation.observedAtEpochMilli,
                                        server = server,
                                    ),
                                )
                            }
                    }
                    else -> logger.debug { "Ignoring a helper line of type ${message.type}" }
                }
            }
        }

        /**
         * Waits for the helper to connect, checking between accept timeouts whether it has
         * already exited.
         *
         * Returns `null` when the helper exited, the deadline passed, or the session was
         * closed.
         */
        private fun accept(process: HelperProcess): Socket? {
            val deadlineNanos = System.nanoTime() + acceptTimeoutMillis * 1_000_000
            while (!closed) {
                try {
                    return server.accept()
                } catch (_: SocketTimeoutException) {
                    // A helper that has exited will never connect, so there is no point waiting
                    // out the deadline.
                    val exit = process.exitCode()
                    if (exit != null) {
                        logger.warn { "The capture helper exited with code $exit before connecting" }
                        return null
                    }
                    // nanoTime, unlike the wall clock, does not jump when the system time changes.
                    if (System.nanoTime() >= deadlineNanos) {
                        logger.warn { "The capture helper did not connect within ${acceptTimeoutMillis} ms" }
                        return null
                    }
                }
            }
            return null
        }

        private fun newToken(): String {
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            // 32 random bytes give 64 hex characters; "%02x" keeps the leading zero of small
            // bytes.
            return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        /** Idempotent. Closes the sockets and the helper process. */
        fun close() {
            // Set before the sockets close, so the IOException they cause in run is read as a
            // normal end rather than a failure.
            closed = true
            connection?.closeQuietly()
            server.closeQuietly()
            synchronized(this) {
                process?.close()
                process = null
            }
        }

        private fun AutoCloseable.closeQuietly() {
            try {
                close()
            } catch (failure: IOException) {
                logger.debug(failure) { "Closing a helper socket failed" }
            }
        }
    }

    private companion object
}

/**
 * How many events are buffered between the helper and the collector.
 */
private const val SocketBufferCapacity = 256
