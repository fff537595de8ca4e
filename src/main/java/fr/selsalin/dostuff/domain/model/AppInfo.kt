package fr.selsalin.dostuff.domain.model

/**
 * Application name, version and build details.
 */
data class AppInfo(
    val name: String,
    val version: String,
    val revision: String,
    val buildTime: String,
)
