/*
 * Builds a domain PlatformReport from a window chrome detection report combined with operating
 * system, Java runtime and log path values supplied by the caller, in one stateless call that
 * copies fields directly except capabilities.
 */
package fr.selsalin.dostuff.data.platform.mapper

import fr.selsalin.dostuff.domain.model.PlatformCapability
import fr.selsalin.dostuff.domain.model.PlatformReport
import fr.selsalin.dostuff.window.diagnostics.WindowChromeReport

/**
 * Translates the window chrome detection report into the domain model.
 */
object PlatformReportMapper {
    /**
     * Each capability entry is destructured into name and supported flag and wrapped in a
     * PlatformCapability, keeping the report's order; a null logPath is passed through as null.
     */
    fun toDomain(
        report: WindowChromeReport,
        operatingSystem: String,
        javaVendor: String,
        javaVersion: String,
        logPath: String?,
    ): PlatformReport = PlatformReport(
        operatingSystem = operatingSystem,
        javaVendor = javaVendor,
        javaVersion = javaVersion,
        toolkit = report.toolkit,
        sessionType = report.sessionType,
        windowChromeStrategy = report.strategy,
        capabilities = report.capabilities.map { (name, supported) -> PlatformCapability(name, supported) },
        degradations = report.degradations,
        logPath = logPath,
    )
}
