/*
 * Builds one FigureCatalog from JSON tables on the classpath, turning each string key into an
 * integer id, and keeps it in memory after the first successful build. catalog() returns the
 * cached value when there is one; otherwise it switches to the IO dispatcher and runs assemble
 * inside outcomeCatching. assemble decodes each table through readJson. A Failure from that call
 * is returned as is, and a missing breeds or items table becomes NotFound.
 */
package fr.selsalin.dostuff.data.figure

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.figure.dto.FigureBreedDto
import fr.selsalin.dostuff.data.figure.dto.FigureMountDto
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.figure.FigureBreedColors
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook
import fr.selsalin.dostuff.domain.repository.FigureCatalogRepository

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The shipped [FigureCatalogRepository]: it reads the four figure data tables
 * from the classpath, joins them into a [FigureCatalog], and caches the result
 * once it has been built.
 */
class FigureCatalogRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val basePath: String = DEFAULT_BASE_PATH,
) : FigureCatalogRepository {

    /**
     * ignoreUnknownKeys lets a table entry hold fields the DTOs do not declare without failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Volatile makes a catalog stored by one thread visible to others. Two callers that arrive
     * before the first build can both run assemble, and the last one to store wins.
     */
    @Volatile
    private var cached: FigureCatalog? = null

    override suspend fun catalog(): Outcome<FigureCatalog> {
        // A cache hit returns at once, without switching dispatchers.
        cached?.let { return Outcome.Success(it) }
        val directory = "$basePath/$DATA_SEGMENT"
        return withContext(dispatchers.io) {
            val read = outcomeCatching(directory) { assemble(directory) }
            when (read) {
                is Outcome.Failure -> read
                is Outcome.Success -> {
                    val catalog = read.value
                    // Null means the breeds or items table is absent, and the error carries the
                    // folder, such as "assets/figure/Data". Nothing is cached on this path or on
                    // Failure, so the next call reads again.
                    if (catalog != null) {
                        cached = catalog
                        Outcome.Success(catalog)
                    } else {
                        Outcome.Failure(DomainError.NotFound(directory))
                    }
                }
            }
        }
    }

    /** Reads and joins the four tables; null when the breeds or items table is missing. */
    private fun assemble(directory: String): FigureCatalog? {
        val breeds = readJson<Map<String, FigureBreedDto>>("$directory/$BREEDS_DOCUMENT") ?: return null
        val items = readJson<Map<String, Int>>("$directory/$ITEMS_DOCUMENT") ?: return null
        // Mounts and pets are optional, and a missing file counts as an empty table.
        val mounts = readJson<Map<String, FigureMountDto>>("$directory/$MOUNTS_DOCUMENT") ?: emptyMap()
        val pets = readJson<Map<String, Int>>("$directory/$PETS_DOCUMENT") ?: emptyMap()

        // Keys that do not parse as Int are dropped: "12" becomes 12, while "abc" is skipped.
        // Because toMap keeps the last pair, "01" and "1" collide and the later entry replaces the
        // earlier one.
        val breedColors = breeds.mapNotNull { (key, dto) ->
            key.toIntOrNull()?.let { it to FigureBreedColors(male = dto.male, female = dto.female) }
        }.toMap()
        val itemSkins = items.mapNotNull { (key, skin) -> key.toIntOrNull()?.let { it to skin } }.toMap()
        // Colour slot keys are parsed the same way. size is stored in percent, so 150 becomes
        // 1.5f.
        val mountLooks = mounts.mapNotNull { (key, dto) ->
            key.toIntOrNull()?.let { id ->
                id to FigureLook(
                    bone = dto.bone,
                    skins = dto.skins,
                    colors = dto.colors.mapNotNull { (slot, color) -> slot.toIntOrNull()?.let { it to color } }.toMap(),
                    size = dto.size / PERCENT,
                )
            }
        }.toMap()
        val petSkins = pets.mapNotNull { (key, skin) -> key.toIntOrNull()?.let { it to skin } }.toMap()
        return FigureCatalog(breedColors, itemSkins, mountLooks, petSkins)
    }

    /**
     * The leading slash resolves the path from the classpath root. A missing resource gives null,
     * use closes the stream, and the bytes are decoded as UTF-8. Decode errors propagate out of
     * assemble.
     */
    private inline fun <reified T> readJson(path: String): T? =
        javaClass.getResourceAsStream("/$path")?.use { stream ->
            json.decodeFromString<T>(stream.readBytes().decodeToString())
        }

    private companion object {
        /** The classpath folder holding the figure data. */
        const val DEFAULT_BASE_PATH = "assets/figure"

        /** The data-table subfolder of the figure data folder. */
        const val DATA_SEGMENT = "Data"

        const val BREEDS_DOCUMENT = "breeds.json"
        const val ITEMS_DOCUMENT = "items.json"
        const val MOUNTS_DOCUMENT = "mounts.json"
        const val PETS_DOCUMENT = "pets.json"

        const val PERCENT = 100f
    }
}
