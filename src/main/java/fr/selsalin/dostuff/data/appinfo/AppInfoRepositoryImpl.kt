package fr.selsalin.dostuff.data.appinfo

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppInfo
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import kotlinx.coroutines.withContext

/**
 * [AppInfoRepository] that reads the `/build-info.properties` resource through [BuildInfoReader]
 * and maps it to [AppInfo], wrapping any failure in an [Outcome].
 *
 * @property reader Parses the resource into an [AppInfo]
 * @property dispatchers Io dispatcher used for the resource read
 *
 * @see BuildInfoReader
 */
internal class AppInfoRepositoryImpl(
    private val reader: BuildInfoReader,
    private val dispatchers: DispatcherProvider
) : AppInfoRepository {

    /**
     * The resource read blocks on I/O, so it runs on the io dispatcher.
     */
    override suspend fun get(): Outcome<AppInfo> = withContext(dispatchers.io) {
        // The reader already turns a missing, unreadable or malformed file into placeholders, so
        // only other exceptions reach outcomeCatching.
        outcomeCatching("/build-info.properties") { reader.read() }
    }

    private companion object {
        const val RESOURCE_PATH = "/build-info.properties"
    }
}
