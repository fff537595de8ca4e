package fr.selsalin.dostuff.domain.model

/**
 * What the application is running on, and which platform capabilities it has.
 */
public data class PlatformReport(
    /** Operating system. */
    val operatingSystem: String,
    val javaVendor: String,
    val javaVersion: String,
    /** The AWT toolkit the host is drawing with. */
    val toolkit: String,
    val sessionType: String,
    val windowChromeStrategy: String,
    val capabilities: List<PlatformCapability>,
    /** What is missing or altered on this platform. */
    val degradations: List<String>,
    /** Application log file, null when there is none. */
    val logPath: String?,
)
