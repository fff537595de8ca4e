package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.domain.model.prices.CapturePlatform

import java.io.File

/** Host-OS policy for the capture side. */
object CaptureHost {
    /** OS-name substrings identifying macOS. */
    private val macMarkers = listOf("mac", "darwin")

    /** The host platform of the given JVM [osName]. */
    fun platformOf(osName: String?): CapturePlatform {
        // A null or unrecognised name ends up as OTHER.
        val name = osName.orEmpty().lowercase()

        return when {
            // Checked before "win" because "darwin" contains "win" and would otherwise be taken
            // for Windows.
            macMarkers.any(name::contains) -> CapturePlatform.MAC
            name.contains("win") -> CapturePlatform.WINDOWS
            name.contains("linux") -> CapturePlatform.LINUX
            else -> CapturePlatform.OTHER
        }
    }

    /** `true` when the given JVM [osName] is Microsoft Windows. */
    fun isWindows(osName: String?): Boolean = platformOf(osName) == CapturePlatform.WINDOWS

    /**
     * The [current] library path with [directory] appended, or `null` when the directory is already
     * present and nothing needs changing. Entries are compared after trimming, dropping trailing
     * separators and lower-casing, so `C:\Libs` and `c:\libs\` count as the same directory.
     */
    fun libraryPathIncluding(current: String?, directory: String, separator: String = File.pathSeparator): String? {
        val wanted = normalise(directory)
        val entries = current.orEmpty().split(separator).filter(String::isNotBlank)

        // For example, current "C:\Libs;D:\x" with directory "c:\libs\" gives null.
        if (entries.any { normalise(it) == wanted }) return null

        // Blank entries from doubled separators are dropped, and the directory is appended as
        // given rather than in normalised form.
        return (entries + directory).joinToString(separator)
    }

    /** The canonical form of a library-path [entry]: trimmed, trailing separators dropped, lower-cased. */
    private fun normalise(entry: String): String = entry.trim().trimEnd('\\', '/').lowercase()
}
