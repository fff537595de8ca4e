/*
 * Derives the capture filter and the bundled WinDivert file locations from a port and a resources
 * directory, and maps native error codes to DomainError values. The other lookups all start from
 * directory, so a null or blank resources directory makes libraryPath null and present false.
 */
package fr.selsalin.dostuff.data.prices.capture.windows

import fr.selsalin.dostuff.domain.error.DomainError
import java.nio.file.Files
import java.nio.file.Path

/**
 * WinDivert filter, bundled file lookup and Win32 error mapping.
 */
object WinDivert {
    /**
     * For port 5555 this yields "(tcp.SrcPort == 5555 or tcp.DstPort == 5555) or udp.SrcPort ==
     * 53".
     */
    fun filter(gamePort: Int): String = "(tcp.SrcPort == $gamePort or tcp.DstPort == $gamePort) or udp.SrcPort == 53"

    fun directory(resourcesDirectory: String?): Path? = resourcesDirectory?.takeIf { it.isNotBlank() }?.let { Path.of(it, "windivert") }

    fun libraryPath(resourcesDirectory: String?): Path? =
        directory(resourcesDirectory)?.resolve("WinDivert.dll")?.takeIf { Files.isRegularFile(it) }

    /**
     * Unlike libraryPath, this also requires WinDivert64.sys next to the DLL.
     */
    fun present(resourcesDirectory: String?): Boolean {
        val directory = directory(resourcesDirectory) ?: return false
        return Files.isRegularFile(directory.resolve("WinDivert.dll")) &&
            Files.isRegularFile(directory.resolve("WinDivert64.sys"))
    }

    /**
     * Codes not listed fall back to Storage with no cause.
     */
    fun errorToDomain(errorCode: Int): DomainError =
        when (errorCode) {
            5 -> DomainError.Unsupported("elevation")
            2, 1060 -> DomainError.Unsupported("windivert")
            193, 577, 1275 -> DomainError.Unsupported("driver")
            else -> DomainError.Storage("windivert", null)
        }
}
