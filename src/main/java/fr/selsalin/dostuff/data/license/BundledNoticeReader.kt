package fr.selsalin.dostuff.data.license

import fr.selsalin.dostuff.data.license.dto.LicenseNoticeDto
import fr.selsalin.dostuff.data.license.mapper.LicenseNoticeMapper
import fr.selsalin.dostuff.data.storage.AppJson
import fr.selsalin.dostuff.domain.model.LicenseNotice
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json
import java.io.InputStream

/**
 * Reads and assembles the open-source attribution notices bundled on the classpath: the index
 * (`/licenses/notices.json`) plus each licence text it references (`/licenses/<file>`). Resources
 * are opened through the [openResource] function, which defaults to a classpath lookup.
 */
class BundledNoticeReader(
    private val json: Json = AppJson.format,
    private val openResource: (path: String) -> InputStream? = {
        BundledNoticeReader::class.java.getResourceAsStream(it)
    },
) {

    /** Reads and assembles every bundled notice. An absent index yields an empty list, never a crash. */
    fun read(): List<LicenseNotice> {
        // Only an absent index is tolerated here. A malformed index makes the decode throw, and
        // that failure reaches the caller.
        val index = readIndex() ?: run {
            logger.warn { "No $INDEX_PATH on the classpath, reporting no attribution notice" }
            return emptyList()
        }
        // Notices keep the index order. A missing or rejected text gives that notice an empty text
        // rather than dropping it.
        return index.notices.map { entryDto -> LicenseNoticeMapper.toDomain(entryDto, readText(entryDto.file)) }
    }

    /** The index document, or null when the attribution file is absent. */
    private fun readIndex(): LicenseNoticeDto.Index? =
        openResource(INDEX_PATH)?.use { stream ->
            json.decodeFromString(LicenseNoticeDto.Index.serializer(), stream.readAllBytes().decodeToString())
        }

    /**
     * The full licence text for [file], or empty when it is absent. The reference is confined to a
     * plain filename: a blank value or a path separator is rejected before any lookup.
     */
    private fun readText(file: String): String {
        if (file.isBlank() || file.contains('/') || file.contains('\\')) {
            logger.warn { "Ignoring the license text reference '$file', which is not a plain file name" }
            return ""
        }
        // For example, "MIT.txt" resolves to "/licenses/MIT.txt".
        val resourcePath = "$LICENSE_DIR/$file"
        // use closes the stream even when reading throws.
        val text = openResource(resourcePath)?.use { it.readAllBytes().decodeToString() }
        if (text == null) {
            logger.warn { "No $resourcePath on the classpath, reporting an empty license text" }
        }
        return text.orEmpty()
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
        private const val INDEX_PATH = "/licenses/notices.json"

        /** Classpath folder holding the licence texts. */
        private const val LICENSE_DIR = "/licenses"
    }
}
