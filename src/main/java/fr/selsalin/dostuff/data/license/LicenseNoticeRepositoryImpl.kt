package fr.selsalin.dostuff.data.license

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.LicenseNotice
import fr.selsalin.dostuff.domain.repository.LicenseNoticeRepository
import kotlinx.coroutines.withContext

/**
 * Reads the bundled attribution notices on the I/O dispatcher, wrapping any load failure into an
 * [Outcome]. The list is read on demand with no caching.
 */
class LicenseNoticeRepositoryImpl(
    private val reader: BundledNoticeReader,
    private val dispatchers: DispatcherProvider,
) : LicenseNoticeRepository {

    override suspend fun list(): Outcome<List<LicenseNotice>> = withContext(dispatchers.io) {
        // Decode failures thrown by the reader become a failed Outcome here, with the index path
        // passed as context.
        outcomeCatching(INDEX_PATH) { reader.read() }
    }

    private companion object {
        /**
         * This must match BundledNoticeReader's private INDEX_PATH, which cannot be referenced
         * from here.
         */
        private const val INDEX_PATH = "/licenses/notices.json"
    }
}
