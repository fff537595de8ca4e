package fr.selsalin.dostuff.data.prices.capture.helper

import fr.selsalin.dostuff.data.prices.capture.DnsAnswerParser
import fr.selsalin.dostuff.data.prices.capture.LinkLayer
import fr.selsalin.dostuff.data.prices.capture.LinkLayerParser
import fr.selsalin.dostuff.data.prices.capture.dto.HelperMessageDto
import fr.selsalin.dostuff.data.prices.capture.windows.WinDivertPacketSource
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.model.prices.wire.PriceObservationDecoder
import fr.selsalin.dostuff.domain.model.prices.wire.ServerDetector

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.concurrent.thread

private val logger = KotlinLogging.logger {}

/**
 * Captures the traffic in its own process and forwards every observation to the application
 * through a socket the application opened on the loopback interface.
 *
 * The session starts with a hello carrying the token, and a heartbeat is sent while the
 * capture runs.
 *
 * @property port the port the application listens on.
 * @property token the value sent to the application in the hello message.
 * @property gamePort the port of the game servers.
 */
class CaptureHelper(
    private val port: Int,
    private val token: String,
    private val gamePort: Int,
    private val source: PacketSource =
        WinDivertPacketSource(gamePort = gamePort),
    private val clock: Clock = Clock.system,
    private val heartbeatMillis: Long = 10_000L,
) {

    /**
     * Runs the capture and stops when the visible side closes the connection.
     *
     * @return the code the process should end with, zero when the session ended cleanly and one
     * when nothing listens on the port.
     */
    fun run(): Int {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT.toInt())
        } catch (failure: IOException) {
            logger.error(failure) { "The application is not listening on the loopback port $port" }
            // use is never reached on this path, so the socket is closed here.
            socket.close()
            return 1
        }
        return socket.use { connected -> Session(connected).run() }
    }

    /**
     * Carries one capture session from the first message to the last.
     */
    private inner class Session(private val socket: Socket) {

        private val writer = socket.getOutputStream().bufferedWriter()
        private val writing = Any()
        private val stopped = CountDownLatch(1)
        /**
         * Stays at UNDECIDED until the first stop.
         */
        private val exitCode = AtomicInteger(UNDECIDED)
        private val decoder = PriceObservationDecoder(gamePort = gamePort)
        private val detector = ServerDetector()

        /**
         * Opens the interfaces and forwards every observation until the visible side stops.
         *
         * @return the code the process should end with, zero when the session ended cleanly.
         */
        fun run(): Int {
            send(HelperProtocol.hello(token))
            // The watcher starts before the source opens, so a link closed during opening is
            // already recorded and a later failure here still returns zero.
            thread(name = "helper-link", isDaemon = true) { watchLink() }

            val readers = try {
                source.open()
            } catch (failure: IOException) {
                return fail("The interfaces could not be opened: ${failure.message}", exitCode = 2, cause = failure)
            } catch (failure: LinkageError) {
                return fail("The socket library could not be bound: ${failure.message}", exitCode = 2, cause = failure)
            }
            // An empty list ends the session with code two, like a failed open.
            if (readers.isEmpty()) return fail("No interface could be opened", exitCode = 2, cause = null)
            send(HelperProtocol.status("Listening on ${readers.size} interface(s)", interfaces = readers.size))

            // Counts capture threads still running; the last one to finish decides whether every
            // interface stopped.
            val remaining = AtomicInteger(readers.size)
            readers.forEach { reader ->
                thread(name = "helper-capture-${reader.name}", isDaemon = true) { capture(reader, remaining) }
            }
            thread(name = "helper-heartbeat", isDaemon = true) { heartbeat() }

            // Blocks until one of the watcher, a send, or the capture threads calls stop.
            stopped.await()
            // Once stopped is zero, capture threads that finish afterwards skip the failure report
            // in their finally block.
            readers.forEach(::closeQuietly)
            logger.info { "Capture helper stopping with code ${exitCode.get()}" }
            return exitCode.get()
        }

        /**
         * Reads the packets of one interface until it closes, and attributes what it sees.
         */
        private fun capture(reader: PacketReader, remaining: AtomicInteger) {
            try {
                while (stopped.count > 0) {
                    // A null read means the interface closed; returning still runs the finally
                    // block.
                    val packet = reader.read() ?: return
                    // The time is taken right after the read, before any parsing.
                    val receivedAt = clock.nowEpochMilli()
                    val segment = LinkLayerParser.parse(packet, LinkLayer.RAW_IP)
                    if (segment != null) {
                        // Only packets sent to the game port feed the server selection.
                        if (segment.destination.port == gamePort) {
                            // The detector and the decoder are shared by every capture thread, so
                            // each call holds its lock.
                            synchronized(detector) { detector.selection(segment) }
                        }
                        val frames = synchronized(decoder) { decoder.feed(segment, receivedAt) }
                        if (!frames.isEmpty) {
                            val server = synchronized(detector) { detector.serverOf(segment.source.address) }
                            frames.prices.forEach { send(HelperProtocol.of(it, server)) }
                            frames.characters.forEach { send(HelperProtocol.ofCharacter(it)) }
                        }
                    } else {
                        // A packet that gives no segment is tried as a UDP datagram.
                        val datagram = LinkLayerParser.parseUdp(packet, LinkLayer.RAW_IP)
                        // DNS answers come from port 53.
                        if (datagram != null && datagram.source.port == 53) {
                            DnsAnswerParser.parse(datagram.payload).forEach { resolution ->
                                if (resolution.hostName.endsWith("ankama-games.com")) {
                                    synchronized(detector) {
                                        detector.resolved(resolution.hostName, resolution.addresses)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (failure: IOException) {
                logger.warn(failure) { "The capture on ${reader.name} stopped" }
            } finally {
                closeQuietly(reader)
                // Only announce the failure when every interface stopped and nobody asked for it.
                if (remaining.decrementAndGet() == 0 && stopped.count > 0) {
                    fail("Every interface stopped", exitCode = 2, cause = null)
                }
            }
        }

        /**
         * Sends a keepalive every interval so the visible side can tell the link is alive.
         */
        private fun heartbeat() {
            // await returns true once the session stops, which ends the loop; the first keepalive
            // goes out one interval after the start.
            while (!stopped.await(heartbeatMillis, TimeUnit.MILLISECONDS)) send(HelperProtocol.alive())
        }

        /**
         * Stops the session when the application closes the connection or the connection drops.
         */
        private fun watchLink() {
            val reader = socket.getInputStream().bufferedReader()
            try {
                while (reader.readLine() != null) Unit // Drains whatever the application sends.
                logger.info { "The application closed the connection" }
            } catch (closed: IOException) {
                // Covers the socket being closed locally while the session unwinds.
                if (stopped.count > 0) logger.info { "The connection to the application dropped: ${closed.message}" }
            }
            stop(exitCode = 0)
        }

        /** Reports a failure and stops the session with the matching code. */
        private fun fail(reason: String, exitCode: Int, cause: Throwable?): Int {
            if (cause == null) logger.error { reason } else logger.error(cause) { reason }
            send(HelperProtocol.failed(reason))
            stop(exitCode)
            // Returns the stored code, not the argument, because another thread may already have
            // ended the session, for example with zero after the application closed the link.
            return this.exitCode.get()
        }

        /** Releases every capture thread and fixes the exit code, once. */
        private fun stop(exitCode: Int) {
            // Only the first stop fixes the exit code and releases the latch; later calls,
            // whatever code they carry, change nothing.
            if (this.exitCode.compareAndSet(UNDECIDED, exitCode)) stopped.countDown()
        }

        /** Writes one message, ignoring the failure of a link that is already closing. */
        private fun send(message: HelperMessageDto) {
            // The main, heartbeat and capture threads all write here; the lock keeps each message
            // on its own whole line.
            synchronized(writing) {
                try {
                    writer.write(HelperProtocol.encode(message))
                    writer.newLine()
                    writer.flush()
                } catch (failure: IOException) {
                    if (stopped.count > 0) logger.info { "The application stopped reading: ${failure.message}" }
                    // A write failure means the application stopped reading, which counts as a
                    // clean end with code zero.
                    stop(exitCode = 0)
                }
            }
        }

        private fun closeQuietly(reader: PacketReader) {
            try {
                reader.close()
            } catch (failure: IOException) {
                logger.debug(failure) { "Closing ${reader.name} failed" }
            }
        }
    }

    companion object {

        /** Milliseconds to wait for the loopback connection. */
        private const val CONNECT_TIMEOUT = 10_000L

        /** Marks a session that no thread has ended yet. */
        private const val UNDECIDED = -1
    }
}
