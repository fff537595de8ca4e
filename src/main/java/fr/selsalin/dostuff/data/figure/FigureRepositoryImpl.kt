package fr.selsalin.dostuff.data.figure

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.figure.dto.FigureBodyDto
import fr.selsalin.dostuff.data.figure.dto.FigureBoneDto
import fr.selsalin.dostuff.data.figure.dto.FigureSkinDto
import fr.selsalin.dostuff.data.figure.dto.FigureSlotRuleDto
import fr.selsalin.dostuff.data.figure.mapper.FigureDocumentMapper
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.figure.FigureCarried
import fr.selsalin.dostuff.domain.model.figure.FigureChildAnimation
import fr.selsalin.dostuff.domain.model.figure.FigureLook
import fr.selsalin.dostuff.domain.model.figure.FigureSubEntity
import fr.selsalin.dostuff.domain.model.figure.FigureTexturedSkin
import fr.selsalin.dostuff.domain.repository.FigureRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.zip.GZIPInputStream

/**
 * Reads the exported bone and skin bundles and assembles them into a [Figure],
 * bridging the serialized [FigureBoneDto] / [FigureSkinDto] into the pure
 * domain model through [FigureDocumentMapper].
 *
 * Bundle layout:
 * - Bones: `<bundle>/Characters/Bones/<bone>/`     (`bone.json`, `skin.json`, `<page>.webp`, `<animation>.dat`)
 * - Skins: `<bundle>/Characters/Skins/<skin>/`     (`skin.json`, `<page>.webp`)
 * - Dressing rules: `<bundle>/Data/`               (`bodies.json`, `slots.json`)
 *
 * Each file may have a `.gz` sibling, which [readBytes] prefers over the raw
 * bytes. Assembled figures and textured skins are kept in separate bounded
 * LRU caches; [load] runs the assembly on the IO dispatcher.
 */
class FigureRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val basePath: String = DEFAULT_BASE_PATH,
) : FigureRepository {

    /**
     * Keys in the exported JSON that the DTOs do not declare are skipped instead of failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Assembled figures keyed by look and animation, bounded. */
    private val cache = object : LinkedHashMap<Pair<FigureLook, String>, Figure>(
        INITIAL_CAPACITY,
        LOAD_FACTOR,
        true,
    ) {
        // With access order on, a read counts as a use, so storing a fifth figure evicts the one
        // least recently read or stored.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<FigureLook, String>, Figure>?): Boolean =
            size > CACHE_SIZE
    }

    /** Textured skins keyed by skin id, bounded. */
    private val skinCache = object : LinkedHashMap<Int, FigureTexturedSkin>(
        SKIN_INITIAL_CAPACITY,
        LOAD_FACTOR,
        true,
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, FigureTexturedSkin>?): Boolean =
            size > SKIN_CACHE_SIZE
    }

    /** Exported body catalog, parsed on first use, never invalidated. */
    private val bodies: Map<String, FigureBodyDto> by lazy {
        // A missing file yields an empty map, but malformed JSON throws here, and the lazy retries
        // on the next access.
        readJson<Map<String, FigureBodyDto>>("$basePath/$DATA_SEGMENT/bodies.json") ?: emptyMap()
    }

    /** Exported slot rules, parsed on first use, never invalidated. */
    private val slotRules: Map<String, List<FigureSlotRuleDto>> by lazy {
        readJson<Map<String, List<FigureSlotRuleDto>>>("$basePath/$DATA_SEGMENT/slots.json") ?: emptyMap()
    }

    override suspend fun load(
        look: FigureLook,
        animation: String,
    ): Outcome<Figure> {
        val key = look to animation
        // The lock covers only the lookup, not the assembly, so two concurrent misses on the same
        // key each assemble and the later store wins.
        synchronized(cache) { cache[key] }?.let { cached -> return Outcome.Success(cached) }

        val boneDirectory = "$basePath/$BONES_SEGMENT/${boneDirectoryName(look.bone)}"
        return withContext(dispatchers.io) {
            val assembled = outcomeCatching(boneDirectory) {
                assemble(look, animation, boneDirectory)
            }
            // Neither failures nor missing figures are cached, so the next call for the same key
            // reads the files again.
            when (assembled) {
                is Outcome.Failure -> assembled
                is Outcome.Success ->
                    assembled.value?.let { figure ->
                        synchronized(cache) { cache[key] = figure }
                        // A null from assemble can come from any missing file, yet the error
                        // always names the bone directory and animation.
                        Outcome.Success(figure)
                    } ?: Outcome.Failure(DomainError.NotFound("$boneDirectory/$animation"))
            }
        }
    }

    /**
     * Parses one bone layout and the skins a [look] dresses it in into the pure
     * domain model. Returns null when a required piece is missing.
     */
    private fun assemble(
        look: FigureLook,
        animation: String,
        boneDirectory: String,
    ): Figure? {
        val boneDto = readJson<FigureBoneDto>("$boneDirectory/bone.json") ?: return null
        // Every bone directory ships its own baseline skin next to the layout.
        val boneSkinDto = readJson<FigureSkinDto>("$boneDirectory/skin.json") ?: return null
        val bonePages = readPages(boneDirectory, boneSkinDto.textures) ?: return null
        val data = readBytes("$boneDirectory/$animation.dat") ?: return null
        // A missing linked skin is dropped and the figure still loads, unlike a missing bone skin,
        // which fails the whole assembly.
        val linkedSkins = look.skins.mapNotNull(::readSkin)
        // The body entry comes from the first skin only, looked up by its id as a string; no skins
        // means no body entry.
        return Figure(
            skeleton = FigureDocumentMapper.toDomain(boneDto),
            boneSkin = FigureTexturedSkin(FigureDocumentMapper.toDomain(boneSkinDto), bonePages),
            skins = linkedSkins,
            animation = FigureAnimationDecoder.decode(data),
            look = look,
            hiddenSymbols = FigureMaskRules.hiddenSymbols(look.skins, look.skins.firstOrNull()?.let { bodies[it.toString()] }, slotRules),
            carried =
                look.subEntities.mapNotNull { carried -> carriedEntry(carried, animation) }.toMap(),
        )
    }

    /**
     * Assembles one sub-entity's own figure, playing the animation resolved
     * from the parent's, keyed by its attachment name. Returns null when the
     * entry draws no figure.
     */
    private fun carriedEntry(
        carried: FigureSubEntity,
        parentAnimation: String,
    ): Pair<String, FigureCarried>? {
        val directory = "$basePath/$BONES_SEGMENT/${boneDirectoryName(carried.look.bone)}"
        val boneDto = readJson<FigureBoneDto>("$directory/bone.json") ?: return null
        // The animation is resolved against the child's own animation names, so a child lacking a
        // match is skipped instead of failing the parent.
        val verb =
            FigureChildAnimation.resolve(boneDto.animations.keys, parentAnimation) ?: return null
        // Carried figures are assembled directly and never go through the figure cache.
        val figure = assemble(carried.look, verb.name, directory) ?: return null
        return carried.getAttachmentName() to FigureCarried(figure, verb.mirrored)
    }

    /** Loads one textured skin by id, going through [skinCache]. */
    private fun readSkin(skinId: Int): FigureTexturedSkin? {
        // As with the figure cache, the lock is held only for the lookup and the store.
        synchronized(skinCache) { skinCache[skinId] }?.let { cached -> return cached }

        val directory = "$basePath/$SKINS_SEGMENT/$skinId"
        val skinDto = readJson<FigureSkinDto>("$directory/skin.json") ?: return null
        val pages = readPages(directory, skinDto.textures) ?: return null
        val textured = FigureTexturedSkin(FigureDocumentMapper.toDomain(skinDto), pages)
        synchronized(skinCache) { skinCache[skinId] = textured }
        return textured
    }

    /**
     * Page files are named 0 through count minus 1. A count of 0 gives an empty list, and one
     * missing page makes the whole result null.
     */
    private fun readPages(
        directory: String,
        count: Int,
    ): List<ByteArray>? =
        (0 until count).map { page ->
            readBytes("$directory/$page.$PAGE_EXTENSION") ?: return null
        }

    /**
     * Bytes are decoded as UTF-8. A missing file gives null, while unparsable text throws.
     */
    private inline fun <reified T> readJson(path: String): T? =
        readBytes(path)?.decodeToString()?.let { text -> json.decodeFromString<T>(text) }

    /**
     * Reads a bundle file from the classpath, preferring its gzip-compressed
     * `.gz` sibling and falling back to the raw file.
     */
    private fun readBytes(path: String): ByteArray? =
        javaClass.getResourceAsStream("/$path.$GZIP_EXTENSION")?.use { GZIPInputStream(it).readBytes() }
            ?: javaClass.getResourceAsStream("/$path")?.use { it.readBytes() }

    /** The static bone lives in its own directory; every other bone's folder is named after its id. */
    private fun boneDirectoryName(bone: Int): String = if (bone == STATIC_BONE) STATIC_BONE_DIRECTORY else bone.toString()

    private companion object {
        const val DEFAULT_BASE_PATH = "assets/figure"
        const val BONES_SEGMENT = "Characters/Bones"
        const val SKINS_SEGMENT = "Characters/Skins"
        const val DATA_SEGMENT = "Data"
        const val PAGE_EXTENSION = "webp"
        const val GZIP_EXTENSION = "gz"

        // Only bone 1 uses a named folder; every other bone's folder is its id.
        const val STATIC_BONE = 1
        const val STATIC_BONE_DIRECTORY = "1-static"

        const val CACHE_SIZE = 4
        const val INITIAL_CAPACITY = 8
        const val SKIN_CACHE_SIZE = 24

        const val SKIN_INITIAL_CAPACITY = 32
        const val LOAD_FACTOR = 0.75f
    }
}
