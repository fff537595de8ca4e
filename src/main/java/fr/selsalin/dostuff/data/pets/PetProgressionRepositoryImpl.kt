/*
 * Loads the pet progression table once from a JSON classpath resource and keeps it in memory.
 * progressions() returns the cached table, or else reads and decodes it on the IO dispatcher and
 * converts it through PetProgressionMapper. A missing resource becomes NotFound.
 */
package fr.selsalin.dostuff.data.pets

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.pets.dto.PetProgressionDto
import fr.selsalin.dostuff.data.pets.mapper.PetProgressionMapper
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.build.PetProgressions
import fr.selsalin.dostuff.domain.repository.PetProgressionRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class PetProgressionRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val path: String = DEFAULT_PATH,
) : PetProgressionRepository {

    /**
     * Extra fields in the JSON are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Chargée une fois puis conservée en mémoire (lecture isolée sur IO). */
    @Volatile
    private var cached: PetProgressions? = null

    override suspend fun progressions(): Outcome<PetProgressions> =
        cached?.let { Outcome.Success(it) }
            ?: withContext(dispatchers.io) {
                // Only a successful read is stored in cached. A failure or a missing resource is
                // returned as is, so the next call tries again.
                when (val read = outcomeCatching(path) { readTable() }) {
                    is Outcome.Failure -> read
                    is Outcome.Success -> read.value?.let { table ->
                        cached = table
                        Outcome.Success(table)
                    } ?: Outcome.Failure(DomainError.NotFound(path))
                }
            }

    private fun readTable(): PetProgressions? {
        // The leading slash resolves the path from the classpath root. A null stream means the
        // resource is missing.
        val stream = javaClass.getResourceAsStream("/$path") ?: return null
        // use closes the stream even when decoding throws.
        return stream.use {
            PetProgressionMapper.toDomain(
                json.decodeFromString<Map<String, PetProgressionDto>>(it.readBytes().decodeToString())
            )
        }
    }

    private companion object {
        const val DEFAULT_PATH: String = "assets/pets/progressions.json"
    }
}
