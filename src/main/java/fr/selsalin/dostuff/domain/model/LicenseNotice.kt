package fr.selsalin.dostuff.domain.model

/**
 * One dependency's licence: its name, version, SPDX identifier, homepage and the
 * licence text itself.
 */
public data class LicenseNotice(
    val id: String,
    val name: String,
    val version: String,
    val spdxIdentifier: String,
    val homepage: String,
    val text: String,
)
