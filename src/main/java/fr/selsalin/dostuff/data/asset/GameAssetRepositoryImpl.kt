package fr.selsalin.dostuff.data.asset

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.repository.GameAssetRepository
import kotlinx.coroutines.withContext

/**
 * [GameAssetRepository] backed by the JVM class-path resources bundled with the app.
 *
 * An asset maps to the resource `/assets/<family directory>/<name>.png`; an absent resource
 * yields [DomainError.NotFound].
 *
 * Loading runs on the injected IO dispatcher. Read bytes are memoized per asset in a bounded
 * LRU map sized to [cacheSize]; negative results (absent asset) are remembered as well so
 * repeated probes for the same missing asset never re-enter the loader.
 */
internal class GameAssetRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val cacheSize: Int = DEFAULT_CACHE_SIZE,
) : GameAssetRepository {

    /**
     * LRU cache of read bytes — successful loads only. Missing assets are stored
     * separately so they do not consume a slot.
     */
    private val cache = object : LinkedHashMap<GameAsset, ByteArray>(
        INITIAL_CAPACITY,
        LOAD_FACTOR,
        /* accessOrder = */ true,
    ) {
        // Runs after each put. With access order this drops the least recently read asset, so the
        // 513th distinct asset evicts the oldest at the default size of 512.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<GameAsset, ByteArray>): Boolean =
            size > cacheSize
    }

    /** Absent assets remembered so repeated probes for the same asset are cheap. */
    private val absent = mutableSetOf<GameAsset>()

    override suspend fun read(asset: GameAsset): Outcome<ByteArray> {
        // The cache is access-ordered and not thread-safe, so every access holds its monitor.
        synchronized(cache) { cache[asset] }?.let { return Outcome.Success(it) }
        if (synchronized(absent) { asset in absent }) {
            return Outcome.Failure(DomainError.NotFound(pathOf(asset)))
        }
        return withContext(dispatchers.io) {
            // Only a null result is remembered as absent. A failure from the loader is returned as
            // is and cached nowhere, so the next call tries the load again.
            when (val loaded = outcomeCatching(pathOf(asset)) { bytesOf(asset) }) {
                is Outcome.Failure -> loaded
                is Outcome.Success -> {
                    val raw = loaded.value
                    // A null here means the resource is not on the class path, not that the read
                    // failed.
                    if (raw != null) {
                        synchronized(cache) { cache.put(asset, raw) }
                        Outcome.Success(raw)
                    } else {
                        synchronized(absent) { absent.add(asset) }
                        Outcome.Failure(DomainError.NotFound(pathOf(asset)))
                    }
                }
            }
        }
    }

    /** Reads the bundled bytes, or `null` when the asset is not shipped. */
    internal fun bytesOf(asset: GameAsset): ByteArray? =
        javaClass.getResourceAsStream("/${pathOf(asset)}")?.use { it.readBytes() }

    /** The class-path resource the asset maps to (relative, leading slash added at open). */
    private fun pathOf(asset: GameAsset): String =
        "$ASSET_SEGMENT/${asset.family.directory}/${asset.name}.$EXTENSION"

    private companion object {
        const val ASSET_SEGMENT = "assets"
        const val EXTENSION = "png"
        const val DEFAULT_CACHE_SIZE = 512
        /**
         * With the 0.75 load factor, the table first grows once it passes 96 entries.
         */
        const val INITIAL_CAPACITY = 128
        const val LOAD_FACTOR = 0.75f
    }
}
