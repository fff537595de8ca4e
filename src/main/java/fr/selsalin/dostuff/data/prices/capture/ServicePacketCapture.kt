/*
 * Captures the traffic for one port on Windows through a PacketSource, which is WinDivert by
 * default, and turns it into a flow of capture events. events opens the first reader from the
 * source on the IO dispatcher. It then launches one coroutine that parses each raw IP packet as
 * TCP, or failing that as a UDP DNS answer. That coroutine sends segments and resolutions into a
 * buffered channel. An AtomicBoolean is shared between the reader and awaitClose, so only the
 * first failure is reported and teardown closes the reader to unblock it.
 */
package fr.selsalin.dostuff.data.prices.capture

import io.github.oshai.kotlinlogging.KotlinLogging
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.prices.capture.helper.PacketReader
import fr.selsalin.dostuff.data.prices.capture.helper.PacketSource
import fr.selsalin.dostuff.data.prices.capture.windows.WinDivert
import fr.selsalin.dostuff.data.prices.capture.windows.WinDivertOpenException
import fr.selsalin.dostuff.data.prices.capture.windows.WinDivertPacketSource
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.CaptureDriver
import fr.selsalin.dostuff.domain.model.prices.CaptureEvent
import fr.selsalin.dostuff.domain.model.prices.CapturePlatform
import fr.selsalin.dostuff.domain.repository.PacketCaptureRepository

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

private val logger = KotlinLogging.logger {}

/**
 * Reads the game service connection on Windows.
 *
 * WinDivert captures the traffic bound for the given port.
 */
class ServicePacketCapture(
    private val dispatchers: DispatcherProvider,
    private val clock: Clock = Clock.system,
    private val resourcesDirectory: String? =
        System.getProperty("compose.application.resources.dir"),
    private val osName: String? = System.getProperty("os.name"),
    private val source: (Int) -> PacketSource = { port ->
        WinDivertPacketSource(port, resourcesDirectory)
    },
) : PacketCaptureRepository {
    // Available only when the OS name passes isWindows and WinDivert is in the resources
    // directory; any other case reports Missing for Windows.
    override suspend fun driver(): Outcome<CaptureDriver> =
        withContext(dispatchers.io) {
            outcomeCatching("windivert") {
                if (isWindows() && WinDivert.present(resourcesDirectory)) {
                    CaptureDriver.Available("WinDivert $WINDIVERT_VERSION")
                } else {
                    CaptureDriver.Missing(CapturePlatform.WINDOWS)
                }
            }
        }

    override fun events(port: Int): Flow<CaptureEvent> =
        callbackFlow {
            val stopped = AtomicBoolean(false)
            val reader = openReader(port)
            // A null reader means openReader has already sent Failed and closed the channel, so no
            // reading coroutine starts.
            if (reader == null) {
                stopped.set(true)
            } else {
                launch(dispatchers.io) {
                    read(reader, stopped)
                }
            }
            // callbackFlow needs awaitClose to keep the producer open; this block runs once the
            // channel closes or the collector cancels.
            awaitClose {
                // Closing the handle breaks the blocking receive, so the reader thread stops
                // on its own.
                stopped.set(true)
                reader?.closeQuietly()
            }
        }.buffer(EVENT_BUFFER_CAPACITY)

    /**
     * Opens the capture, reporting a failure as an event and closing the channel instead of
     * letting it escape.
     */
    private suspend fun ProducerScope<CaptureEvent>.openReader(
        port: Int,
    ): PacketReader? =
        try {
            // A new source is built on each collection; an empty result from open is reported as
            // Unsupported.
            withContext(dispatchers.io) { source(port).open() }.firstOrNull()
                ?: run {
                    send(CaptureEvent.Failed(DomainError.Unsupported("windivert")))
                    close()
                    null
                }
        } catch (failure: WinDivertOpenException) {
            logger.warn(failure) { "WinDivert could not be opened" }
            // The open exception carries its own domain error, which is forwarded unchanged.
            send(CaptureEvent.Failed(failure.error))
            close()
            null
        } catch (failure: IOException) {
            send(CaptureEvent.Failed(DomainError.Storage("windivert", failure)))
            close()
            null
        } catch (missing: LinkageError) {
            // The bundled library could not be loaded on this machine.
            send(CaptureEvent.Failed(DomainError.Storage("windivert", null)))
            close()
            null
        }

    private suspend fun ProducerScope<CaptureEvent>.read(
        reader: PacketReader,
        stopped: AtomicBoolean,
    ) {
        // The reader always closes here.
        try {
            while (isActive && !stopped.get()) {
                val packet = reader.read()
                // A null read ends the capture normally, closing the channel without a Failed
                // event.
                if (packet == null) {
                    close()
                    break
                }
                // The time is taken before parsing, so segments and resolutions from the same
                // packet carry its receive time.
                val capturedAt = clock.nowEpochMilli()
                // RAW_IP: WinDivert packets begin at the IP header, with no link-layer header.
                val segment = LinkLayerParser.parse(packet, LinkLayer.RAW_IP)
                if (segment != null) {
                    // A packet parsed as TCP is never checked for DNS.
                    send(CaptureEvent.Segment(segment, capturedAt))
                    continue
                }
                // DNS answers name the Ankama hosts.
                val datagram = LinkLayerParser.parseUdp(packet, LinkLayer.RAW_IP) ?: continue
                // Only datagrams sent from port 53, meaning server answers, are parsed.
                if (datagram.source.port != DNS_PORT) continue
                // Each resolution whose host name ends with the checked suffix becomes one
                // Resolved event.
                DnsAnswerParser.parse(datagram.payload).forEach { answer ->
                    if (answer.hostName.endsWith("ankama-games.com")) {
                        send(CaptureEvent.Resolved(answer.hostName, answer.addresses, capturedAt))
                    }
                }
            }
        } catch (failure: IOException) {
            // Closing the handle during a blocking read lands here, like any broken capture.
            if (stopped.compareAndSet(false, true)) {
                logger.warn(failure) { "The WinDivert capture stopped" }
                send(CaptureEvent.Failed(DomainError.Storage("windivert", failure)))
                close()
            }
        } catch (closed: ClosedSendChannelException) {
            // The collector stopped listening while a packet was waiting to be sent.
            stopped.set(true)
        } finally {
            // This runs even after awaitClose has closed the reader, so a second close goes
            // through closeQuietly.
            reader.closeQuietly()
        }
    }

    // A case-insensitive substring test: "Windows 11" lowercases to "windows 11", which contains
    // "win".
    private fun isWindows(): Boolean =
        osName.orEmpty().lowercase().contains("win")

    // Close failures are only logged, so neither awaitClose nor the finally block can throw from
    // here.
    private fun PacketReader.closeQuietly() {
        try {
            close()
        } catch (failure: IOException) {
            logger.debug(failure) { "Closing the WinDivert reader failed" }
        }
    }

    private companion object {
        const val WINDIVERT_VERSION = "2.2.2"

        const val DNS_PORT = 53
        /**
         * When the buffer is full, send suspends the reader until the collector catches up.
         */
        const val EVENT_BUFFER_CAPACITY = 256
    }
}
