package fr.selsalin.dostuff.data.analytics

import fr.selsalin.dostuff.data.analytics.dto.ClientPresenceDto
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import fr.selsalin.dostuff.domain.repository.ClientIdentityRepository
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Builds the client-installation analytics metadata.
 *
 * The metadata is strictly opt-in: it returns `null` unless the user has enabled usage statistics.
 * When enabled, it combines the client id and the app version.
 *
 * Missing or unreadable values are treated as absent rather than propagated failures.
 */
class ClientAnalyticsMetadata(
    private val preferences: PreferencesRepository,
    private val identity: ClientIdentityRepository,
    private val appInfo: AppInfoRepository,
) {
    /**
     * Returns the metadata, or `null` when the user has not opted in or the client id cannot be
     * resolved.
     */
    internal suspend fun get(): ClientPresenceDto? {
        return try {
            // Only the first emission is read. This gives the opt-in state at call time, not later
            // changes.
            val prefs = preferences.observe().first()
            if (!prefs.usageStatistics) return null
            // Without a client id there is nothing to report, so this returns null rather than a
            // partial payload.
            val clientId = identity.get().getOrNull() ?: return null
            // A failed or missing version is not fatal. A null or blank version is sent as
            // "unknown".
            val version = appInfo.get().getOrNull()?.version
            ClientPresenceDto(
                clientId = clientId,
                version = version?.takeIf { it.isNotBlank() } ?: "unknown",
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation of the calling coroutine is not swallowed by the generic
            // catch below.
            throw e
        } catch (_: Exception) {
            // Can't prove opt-in or read identity safely: send nothing.
            null
        }
    }
}
