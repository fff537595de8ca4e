/*
 * Looks for a Dofus 3 installation in fixed per-OS locations under the user's home or APPDATA,
 * returning the first candidate that contains a Dofus_Data directory, or null if none does. Only
 * directory existence is checked.
 */
package fr.selsalin.dostuff.data.gamedata

import fr.selsalin.dostuff.domain.model.GameInstallation
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale

/** Finds supported Dofus 3 locations without executing or modifying the game itself. */
object GameInstallationProbe {

    fun detect(): GameInstallation? =
        candidates()
            .firstOrNull { Files.isDirectory(it.resolve("Dofus_Data")) }
            ?.let { GameInstallation(it.toString()) }

    private fun candidates(): List<Path> {
        val home = Paths.get(System.getProperty("user.home"))
        val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
        return when {
            // On Windows, APPDATA is used when set and the home directory otherwise, so the list
            // always holds exactly one path.
            osName.contains("win") ->
                listOfNotNull(System.getenv("APPDATA")?.let(Paths::get) ?: home)
                    .map { it.resolve("Ankama").resolve("Dofus-dofus3") }
            osName.contains("mac") || osName.contains("darwin") ->
                listOf(home.resolve("Library/Application Support/Ankama/Dofus-dofus3"))
            else -> listOf(
                home.resolve(".config/Ankama/Dofus-dofus3"),
                home.resolve(".var/app/com.ankama.zaap/config/Ankama/Dofus-dofus3"),
            )
        }
    }
}
