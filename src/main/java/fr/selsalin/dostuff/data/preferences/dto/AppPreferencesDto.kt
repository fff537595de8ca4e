package fr.selsalin.dostuff.data.preferences.dto

import kotlinx.serialization.Serializable

/**
 * Serialized representation of the user's application preferences.
 *
 * Only the appearance fields are required; every other setting is nullable and defaults to `null`
 * when it is missing from the serialized form.
 *
 * @property schemaVersion Schema version of the serialized form, [CURRENT_SCHEMA_VERSION] by default.
 */
@Serializable
internal data class AppPreferencesDto(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val themeMode: String,
    val accentColor: String,
    val titleBarMode: String,
    val objectiveWeighting: String? = null,
    val strategy: String? = null,
    val allocationMode: String? = null,
    val assumeExternalSatisfied: Boolean? = null,
    val minimumActionPoints: Int? = null,
    val minimumMovementPoints: Int? = null,
    val allowSubstitutes: Boolean? = null,
    val forgeMaximumWeight: Int? = null,
    val forgeEnabled: Boolean? = null,
    val forgeTieBreak: String? = null,
    val forgeWeighting: String? = null,
    val solverThreads: Int? = null,
    val solverMemoryMebibytes: Int? = null,
    val welcomeAcknowledged: Boolean? = null,
    val gameServerId: Int? = null,
    val priceSync: Boolean? = null,
    val priceContribution: Boolean? = null,
    val backgroundService: Boolean? = null,
    val startWithWindows: Boolean? = null,
    val usageStatistics: Boolean? = null,
) {
    companion object {
        /**
         * Decoding fills a missing schemaVersion with this value, so raising it also relabels
         * stored data that never wrote the field. The appearance fields have no default, so a form
         * missing any of them fails to decode instead of falling back.
         */
        const val CURRENT_SCHEMA_VERSION = 2
    }
}
