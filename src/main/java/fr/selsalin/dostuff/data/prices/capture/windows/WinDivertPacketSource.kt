/*
 * Loads the bundled WinDivert DLL through JNA, opens a sniffing handle filtered on the game port,
 * and exposes it as a single PacketReader. WinDivertReader receives into native buffers that it
 * reuses and copies each packet into a fresh array. close sets a flag before releasing the handle,
 * so a receive that fails afterwards ends with null instead of an exception.
 */
package fr.selsalin.dostuff.data.prices.capture.windows

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import fr.selsalin.dostuff.data.prices.capture.helper.PacketReader
import fr.selsalin.dostuff.data.prices.capture.helper.PacketSource
import fr.selsalin.dostuff.domain.error.DomainError
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

private val logger = KotlinLogging.logger {}

/**
 * Captures TCP traffic on the game port, in both directions, and UDP DNS
 * responses through WinDivert.
 */
class WinDivertPacketSource(
    private val gamePort: Int,
    private val resourcesDirectory: String? = System.getProperty("compose.application.resources.dir"),
) : PacketSource {
    /**
     * A missing DLL and a failed native open both surface as WinDivertOpenException carrying a
     * DomainError.
     */
    override fun open(): List<PacketReader> {
        val library =
            WinDivert.libraryPath(resourcesDirectory)
                ?: throw WinDivertOpenException(DomainError.Unsupported("windivert"), "WinDivert.dll is not bundled")
        val instance = NativeLibrary.getInstance(library.toString())!!
        val handle = openHandle(instance)
        logger.info { "WinDivert opened on port $gamePort" }
        return listOf(WinDivertReader(instance, handle))
    }

    private fun openHandle(library: NativeLibrary): Pointer {
        // The filter goes to native code as a C string, so one extra byte holds the terminating
        // zero; a 60-byte filter gets 61 bytes of memory, with index 60 set to 0.
        val filter = WinDivert.filter(gamePort).toByteArray(Charsets.US_ASCII)
        val filterMemory = Memory(filter.size + 1L)
        filterMemory.write(0L, filter, 0, filter.size)
        filterMemory.setByte(filter.size.toLong(), 0)
        val open =
            library.getFunction("WinDivertOpen").invokePointer(
                arrayOf<Any>(filterMemory, 0 /* network layer */, 0.toShort() /* priority */, 5L /* flags: sniff | receive-only */),
            )
        // Failure shows up as either a null pointer or the value -1. The last error is read
        // straight after the call, before other native calls can overwrite it.
        if (open == null || Pointer.nativeValue(open) == -1L) {
            val code = Native.getLastError()
            throw WinDivertOpenException(WinDivert.errorToDomain(code), "WinDivertOpen failed with Win32 error $code")
        }
        return open
    }

    private class WinDivertReader(
        private val nativeLibrary: NativeLibrary,
        private val handle: Pointer,
    ) : PacketReader {
        override val name: String = "windivert"
        private val buffer = Memory(65535)
        private val received = Memory(4)
        private val address = Memory(128)
        private val recvFunction: Function = nativeLibrary.getFunction("WinDivertRecv")
        private val closeFunction: Function = nativeLibrary.getFunction("WinDivertClose")
        private val closed = AtomicBoolean(false)

        override fun read(): ByteArray? {
            val ok = recvFunction.invokeInt(arrayOf(handle, buffer, 65535, received, address))
            if (ok == 0) {
                // A failed read after close is a clean stop.
                if (closed.get()) return null
                throw IOException("WinDivertRecv failed with Win32 error ${Native.getLastError()}")
            }
            // The packet is copied out of the shared buffer because the next read overwrites that
            // buffer.
            val length = received.getInt(0L)
            val packet = ByteArray(length)
            buffer.read(0L, packet, 0, length)
            return packet
        }

        override fun close() {
            // compareAndSet lets the native close run at most once, even when close is called
            // repeatedly or from several threads.
            if (closed.compareAndSet(false, true)) {
                closeFunction.invokeInt(arrayOf(handle))
            }
        }
    }
}
