/*
 * Resolves per-user configuration, data and log directories for the running operating system. It
 * picks a Windows, macOS or XDG-style layout from the lowercased os.name property. The Windows and
 * XDG branches prefer an environment variable and fall back to a path under the user home when
 * that variable is unset, blank or relative. All lookups go through the Environment interface,
 * whose default reads System.getenv and System.getProperty. Only paths are computed; nothing is
 * created on disk.
 */
package fr.selsalin.dostuff.data.storage

import java.nio.file.Path

class AppDirectories(
    private val applicationId: String = "dostuff",
    private val applicationName: String = "Dostuff",
    private val environment: Environment = Environment.Jvm
) {
    interface Environment {
        fun variable(name: String): String?

        fun property(name: String): String?

        companion object {
            val Jvm: Environment = JvmEnvironment

            private object JvmEnvironment : Environment {
                override fun variable(name: String): String? = System.getenv(name)

                override fun property(name: String): String? = System.getProperty(name)
            }
        }
    }

    /**
     * A missing os.name becomes an empty string, so neither OS check matches and every directory
     * takes the XDG branch.
     */
    private val osName = (environment.property(name = "os.name") ?: "").lowercase()
    /**
     * Without user.home, every home-based fallback ends up relative to the working directory.
     */
    private val userHome = Path.of(environment.property(name = "user.home") ?: ".")

    /**
     * Computed once on first access, so environment changes after that are not seen.
     */
    val configDirectory: Path by lazy {
        when {
            isWindows -> roamingAppData.resolve(applicationName)
            // On macOS the config and data directories resolve to the same Application Support
            // folder.
            isMacOs -> macApplicationSupport
            else -> xdgDirectory(variable = "XDG_CONFIG_HOME", fallbackRelativeToHome = ".config")
                .resolve(applicationId)
        }
    }

    val dataDirectory: Path by lazy {
        when {
            isWindows -> localAppData.resolve("vyxs").resolve(applicationName)
            isMacOs -> macApplicationSupport
            else -> xdgDirectory(variable = "XDG_DATA_HOME", fallbackRelativeToHome = ".local/share")
                .resolve(applicationId)
        }
    }

    val logDirectory: Path by lazy {
        when {
            isWindows -> localAppData
                .resolve("vyxs")
                .resolve(applicationName)
                .resolve("logs")

            isMacOs -> userHome.resolve("Library").resolve("Logs").resolve(applicationName)
            else -> xdgDirectory(variable = "XDG_STATE_HOME", fallbackRelativeToHome = ".local/state")
                .resolve(applicationId)
                .resolve("logs")
        }
    }

    /**
     * For example, "Windows 11" is lowercased to "windows 11" and matches.
     */
    private val isWindows: Boolean
        get() = osName.startsWith(prefix = "windows")

    /**
     * For example, "Mac OS X" becomes "mac os x" and matches the first prefix.
     */
    private val isMacOs: Boolean
        get() = osName.startsWith(prefix = "mac") || osName.startsWith(prefix = "darwin")

    private val roamingAppData: Path
        get() = absoluteVariable(name = "APPDATA") ?: userHome.resolve("AppData").resolve("Roaming")

    private val localAppData: Path
        get() = absoluteVariable(name = "LOCALAPPDATA") ?: userHome.resolve("AppData").resolve("Local")

    private val macApplicationSupport: Path
        get() = userHome
            .resolve("Library")
            .resolve("Application Support")
            .resolve(applicationName)

    private fun xdgDirectory(variable: String, fallbackRelativeToHome: String): Path {
        // For example, XDG_DATA_HOME=data is relative, so absoluteVariable returns null and
        // home/.local/share is used instead.
        return absoluteVariable(name = variable) ?: userHome.resolve(fallbackRelativeToHome)
    }

    // Only non-blank, absolute paths from the environment are trusted.
    private fun absoluteVariable(name: String): Path? {
        val value = environment.variable(name = name)?.takeIf { it.isNotBlank() } ?: return null
        val path = Path.of(value)
        return path.takeIf { it.isAbsolute }
    }
}
