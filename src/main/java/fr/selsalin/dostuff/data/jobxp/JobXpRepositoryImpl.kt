package fr.selsalin.dostuff.data.jobxp

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.jobxp.dto.JobXpDocumentDto
import fr.selsalin.dostuff.data.jobxp.mapper.JobXpMapper
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.jobxp.JobXpData
import fr.selsalin.dostuff.domain.repository.JobXpRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Loads the job XP data embedded as a classpath resource (by default `assets/jobs/xp.json`),
 * maps it to the *domain* [JobXpData] through [JobXpMapper], and caches it for the session.
 *
 * Reading and decoding run on the I/O dispatcher; failures surface as [Outcome.Failure], and a
 * missing resource yields [DomainError.NotFound].
 */
public class JobXpRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val path: String = DEFAULT_PATH,
) : JobXpRepository {

    /**
     * Unknown keys in the file are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Volatile makes the cached value visible across threads. Concurrent first calls may each read
     * the file, and the last write wins.
     */
    @Volatile
    private var cached: JobXpData? = null

    override suspend fun data(): Outcome<JobXpData> {
        cached?.let { return Outcome.Success(it) }
        return withContext(dispatchers.io) {
            // Only a non-null result is cached, so a missing resource or a decode failure is
            // retried on the next call. A null from readDocument means the resource is absent and
            // becomes NotFound.
            when (val read = outcomeCatching(path) { readDocument() }) {
                is Outcome.Failure -> read
                is Outcome.Success -> read.value?.also { cached = it }?.let { Outcome.Success(it) }
                    ?: Outcome.Failure(DomainError.NotFound(path))
            }
        }
    }

    /**
     * The leading slash resolves the path from the classpath root. The stream is closed even if
     * decoding throws.
     */
    private fun readDocument(): JobXpData? =
        javaClass.getResourceAsStream("/$path")?.use { stream ->
            JobXpMapper.toDomain(json.decodeFromString<JobXpDocumentDto>(stream.readBytes().decodeToString()))
        }

    private companion object {
        /** Classpath-resource path relative to the classpath root. */
        const val DEFAULT_PATH: String = "assets/jobs/xp.json"
    }
}
