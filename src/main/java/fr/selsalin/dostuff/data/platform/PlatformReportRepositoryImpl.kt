/*
 * Builds a platform diagnostic report from four sources and hands them to PlatformReportMapper:
 * the window chrome report, an operating-system line and Java vendor and version from properties,
 * and the log file's path. get first learns the title-bar mode and then calls the private helpers,
 * which replace missing or blank properties with "unknown" or drop them.
 */
package fr.selsalin.dostuff.data.platform

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.logging.AppLogFile
import fr.selsalin.dostuff.data.platform.mapper.PlatformReportMapper
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.PlatformReport
import fr.selsalin.dostuff.domain.model.TitleBarMode
import fr.selsalin.dostuff.domain.repository.PlatformReportRepository
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.window.WindowChromeConfig
import fr.selsalin.dostuff.window.diagnostics.WindowChromeReport
import fr.selsalin.dostuff.window.diagnostics.currentWindowChromeReport
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Reads the JVM/desktop diagnostic report on [DispatcherProvider.io]. The title-bar mode is read
 * from the first preferences emission; the report itself is assembled inside [outcomeCatching].
 * By default [property] reads system properties and [chromeReport] reads the current window
 * chrome state.
 */
class PlatformReportRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val preferences: PreferencesRepository,
    private val directories: AppDirectories,
    private val property: (String) -> String? = System::getProperty,
    private val chromeReport: (systemTitleBar: Boolean) -> WindowChromeReport = { systemTitleBar ->
        currentWindowChromeReport(WindowChromeConfig(systemTitleBar = systemTitleBar))
    },
) : PlatformReportRepository {

    override suspend fun get(): Outcome<PlatformReport> = withContext(dispatchers.io) {
        // This read sits outside the outcomeCatching block, so an exception from the preferences
        // flow is not wrapped in the returned Outcome.
        val systemTitleBar = preferences.observe().first().titleBarMode == TitleBarMode.SYSTEM
        outcomeCatching {
            PlatformReportMapper.toDomain(
                report = chromeReport(systemTitleBar),
                operatingSystem = operatingSystem(),
                javaVendor = property("java.vendor").orUnknown(),
                javaVersion = property("java.version").orUnknown(),
                logPath = logPath(),
            )
        }
    }

    private fun logPath(): String? {
        val path = AppLogFile.path(directories)
        // Gives a path only when it names an existing regular file, so a missing log or a
        // directory at that path yields null.
        return path.takeIf(Files::isRegularFile)?.toString()
    }

    private fun operatingSystem(): String {
        val name = property("os.name").orUnknown()
        val version = property("os.version")?.takeIf(String::isNotBlank)
        val arch = property("os.arch")?.takeIf(String::isNotBlank)
        // The name is always present because orUnknown never returns null. For example, "Linux",
        // "6.1", "amd64" gives "Linux 6.1 (amd64)", and a blank version gives "Linux (amd64)".
        return listOfNotNull(name, version, arch?.let { "($it)" }).joinToString(" ")
    }

    // Both null and whitespace-only values, such as "  ", become UNKNOWN.
    private fun String?.orUnknown(): String = this?.takeIf(String::isNotBlank) ?: UNKNOWN

    private companion object {
        const val UNKNOWN = "unknown"
    }
}
