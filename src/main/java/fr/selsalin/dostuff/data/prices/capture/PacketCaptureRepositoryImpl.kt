package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.prices.capture.windows.ElevatedHelperCapture
import fr.selsalin.dostuff.data.prices.capture.windows.WinDivert
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.CaptureDriver
import fr.selsalin.dostuff.domain.model.prices.CaptureEvent
import fr.selsalin.dostuff.domain.model.prices.CapturePlatform
import fr.selsalin.dostuff.domain.repository.PacketCaptureRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.EOFException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.pcap4j.core.BpfProgram
import org.pcap4j.core.NotOpenException
import org.pcap4j.core.PcapHandle
import org.pcap4j.core.PcapNativeException
import org.pcap4j.core.PcapNetworkInterface
import org.pcap4j.core.Pcaps

/**
 * The logger takes its name from this file's class, so its output can be filtered separately.
 */
private val logger = KotlinLogging.logger {}

/**
 * The libpcap capture for macOS and Linux. Windows runs the native capture
 * inside the elevated helper, which sends on the stream this emits, so both
 * paths reach the assembly the same way.
 */
class PacketCaptureRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val clock: Clock = Clock.system,
    internal val osName: String? = System.getProperty(OS_NAME_PROPERTY),
    private val npcapDirectory: Path = Path.of("C:\\Windows\\System32\\Npcap"),
    /**
     * Where the bundled capture libraries live. The packaged application sets
     * this.
     */
    internal val resourcesDirectory: String? = System.getProperty("compose.application.resources.dir"),
    /**
     * The elevated helper that captures on Windows; without it a capture on
     * Windows fails as unsupported.
     */
    private val helper: ElevatedHelperCapture? = null,
) : PacketCaptureRepository {
    override suspend fun driver(): Outcome<CaptureDriver> =
        withContext(dispatchers.io) {
            outcomeCatching(CAPTURE) {
                when {
                    // On Windows the driver is WinDivert, looked up in the
                    // resources directory.
                    CaptureHost.isWindows(osName) -> {
                        if (WinDivert.present(resourcesDirectory)) {
                            // This version string is fixed; only the presence of the driver is
                            // checked.
                            CaptureDriver.Available("WinDivert 2.2.2")
                        } else {
                            CaptureDriver.Missing(CapturePlatform.WINDOWS)
                        }
                    }
                    else -> probeDriver()
                }
            }
        }

    override fun events(port: Int): Flow<CaptureEvent> =
        flow {
            if (CaptureHost.isWindows(osName)) {
                val captureElevated = helper
                if (captureElevated == null) {
                    // Without the helper the flow emits this single event and completes.
                    emit(CaptureEvent.Failed(DomainError.Unsupported(CAPTURE)))
                } else {
                    emitAll(captureElevated.events(port))
                }
            } else {
                emitAll(pcapEvents(port))
            }
        }

    /**
     * The buffer holds 256 events between readers and collector; when it is full, send suspends
     * the readers instead of dropping segments.
     */
    private fun pcapEvents(port: Int): Flow<CaptureEvent> =
        callbackFlow {
            // Opening goes through native calls, so it runs on the IO dispatcher.
            val opened =
                withContext(dispatchers.io) {
                    prepareLibraryPath()
                    openInterfaces(port)
                }
            val stopped = AtomicBoolean(false)
            // With no interface open, no reader is launched: the flow emits one Failed event and
            // closes, and awaitClose returns at once.
            if (opened.isEmpty()) {
                stopped.set(true)
                send(CaptureEvent.Failed(DomainError.Unsupported(CAPTURE)))
                close()
            }
            for (capture in opened) {
                launch(dispatchers.io) {
                    // The launched coroutine's receiver is a plain CoroutineScope; read needs the
                    // ProducerScope to send, hence the labelled receiver.
                    this@callbackFlow.read(
                        capture = capture,
                        stopped = stopped,
                    )
                }
            }
            // callbackFlow requires awaitClose. It suspends until the channel closes or the
            // collector cancels, then raises the flag so every reader exits within one read
            // timeout. Linux's libpcap (TPACKET_V3) waits for a packet whatever the timeout, so
            // the blocked reads are also broken, and end as at the end of a savefile.
            awaitClose {
                stopped.set(true)
                opened.forEach { capture ->
                    try {
                        capture.handle.breakLoop()
                    } catch (closed: NotOpenException) {
                        // Its reader has already closed it.
                    }
                }
            }
        }.buffer(SEGMENT_BUFFER)

    /**
     * Adds the Npcap directory to `jna.library.path` on Windows, so that the
     * capture library is found there.
     */
    internal fun prepareLibraryPath() {
        if (!CaptureHost.isWindows(osName)) return
        if (!Files.isDirectory(npcapDirectory)) return
        val current = System.getProperty("jna.library.path")
        // A null result leaves the property as it was.
        val extended = CaptureHost.libraryPathIncluding(current, npcapDirectory.toString()) ?: return
        System.setProperty("jna.library.path", extended)
        logger.debug { "Added $npcapDirectory to jna.library.path" }
    }

    /**
     * Asks the capture library for its version; a missing or unanswering
     * library reports the driver as missing.
     */
    internal fun probeDriver(): CaptureDriver =
        try {
            CaptureDriver.Available(Pcaps.libVersion())
        } catch (missing: LinkageError) {
            // The underlying cause is logged when the linkage error carries one.
            logger.info { "No capture library on this machine: ${missing.cause ?: missing}" }
            CaptureDriver.Missing(CaptureHost.platformOf(osName))
        } catch (failure: PcapNativeException) {
            logger.info { "The capture library did not answer: ${failure.message}" }
            CaptureDriver.Missing(CaptureHost.platformOf(osName))
        }

    internal fun openInterfaces(port: Int): List<OpenedInterface> {
        val interfaces =
            try {
                Pcaps.findAllDevs()
            } catch (missing: LinkageError) {
                logger.warn { "The capture library is gone before the interfaces could be listed: ${missing.cause ?: missing}" }
                return emptyList()
            } catch (failure: PcapNativeException) {
                logger.warn(failure) { "The interfaces could not be listed" }
                return emptyList()
            }
        // Down, stopped and loopback interfaces are skipped, and interfaces that fail to open or
        // filter are dropped, so the result can be empty. Linux's "any" pseudo-interface is
        // skipped too: it repeats every other interface's packets, loopback included.
        return interfaces
            .filter { it.isUp && it.isRunning && !it.isLoopBack && it.name != ANY_INTERFACE }
            .mapNotNull { device -> open(device, port) }
    }

    private fun open(
        device: PcapNetworkInterface,
        port: Int,
    ): OpenedInterface? {
        val handle =
            try {
                device.openLive(SNAPSHOT_BYTES, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, READ_TIMEOUT_MILLIS)
            } catch (failure: PcapNativeException) {
                logger.info { "Cannot open ${device.name}: ${failure.message}" }
                return null
            }
        // The link type tells the parser which frame header precedes the IP packet.
        val linkLayer = LinkLayer.fromDataLinkType(handle.dlt.value())
        if (linkLayer == null) {
            // Ignore unparsed link types.
            logger.info { "Ignoring ${device.name}: its link type ${handle.dlt} is not parsed here" }
            // A handle that will not be returned is closed here so it does not stay open.
            handle.close()
            return null
        }
        return try {
            // "tcp port N" matches N as either source or destination, so both directions of the
            // connection are captured.
            handle.setFilter("tcp port $port", BpfProgram.BpfCompileMode.OPTIMIZE)
            logger.debug { "Listening on ${device.name} (${device.description}) over ${handle.dlt}" }
            OpenedInterface(device.name, handle, linkLayer)
        } catch (failure: PcapNativeException) {
            logger.info { "Cannot filter ${device.name}: ${failure.message}" }
            handle.close()
            null
        } catch (closed: NotOpenException) {
            // The handle is no longer open, so there is nothing to close.
            logger.info { "${device.name} closed before it could be filtered: ${closed.message}" }
            null
        }
    }

    internal suspend fun ProducerScope<CaptureEvent>.read(
        capture: OpenedInterface,
        stopped: AtomicBoolean,
    ) {
        try {
            // Both checks are needed: isActive covers cancellation of this coroutine, the flag
            // covers a stop raised by another reader or by awaitClose.
            while (isActive && !stopped.get()) {
                val packet =
                    try {
                        capture.handle.nextRawPacketEx
                    } catch (timeout: TimeoutException) {
                        continue // Read timeout elapsed with no packet: poll again for cancellation.
                    } catch (end: EOFException) {
                        break // Reached the end of a savefile. A live interface never does.
                    }
                val segment = LinkLayerParser.parse(packet, capture.linkLayer) ?: continue
                // The timestamp is the clock's time when the packet was read.
                send(CaptureEvent.Segment(segment, clock.nowEpochMilli()))
            }
        } catch (failure: PcapNativeException) {
            fail(capture.name, failure, stopped)
        } catch (closed: NotOpenException) {
            // The handle went away under the reader: unplugged adapter, for instance.
            if (!stopped.get()) fail(capture.name, closed, stopped)
        } catch (closed: ClosedSendChannelException) {
            // The consumer is gone: stop the other readers too.
            stopped.set(true)
        } finally {
            // Each reader owns its handle and closes it on every exit path, including cancellation
            // and a failed send.
            capture.handle.close()
        }
    }

    /**
     * Reports the first failure among the interfaces, stops every reader and
     * closes the channel; later failures are dropped.
     */
    private suspend fun ProducerScope<CaptureEvent>.fail(
        interfaceName: String,
        cause: Exception,
        stopped: AtomicBoolean,
    ) {
        // Only the first caller flips the flag, so exactly one Failed event is sent; a failure
        // after the consumer left or another reader failed finds the flag set and returns without
        // sending.
        if (!stopped.compareAndSet(false, true)) return
        logger.warn(cause) { "The capture on $interfaceName stopped" }
        send(CaptureEvent.Failed(DomainError.Storage(interfaceName, cause)))
        close()
    }

    internal class OpenedInterface(
        val name: String,
        val handle: PcapHandle,
        val linkLayer: LinkLayer,
    )

    private companion object {
        const val CAPTURE = "capture"
        const val OS_NAME_PROPERTY = "os.name"
        const val ANY_INTERFACE = "any"

        /** Enough for any frame. */
        const val SNAPSHOT_BYTES = 65_536
        /**
         * Each blocking read returns after at most this long, which bounds how late a reader
         * notices the stop flag or cancellation.
         */
        const val READ_TIMEOUT_MILLIS = 50

        /** Events buffered between the readers and the collector. */
        const val SEGMENT_BUFFER = 256
    }
}
