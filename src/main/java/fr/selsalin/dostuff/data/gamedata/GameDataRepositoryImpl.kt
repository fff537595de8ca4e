/*
 * Implements the game data repository by combining the local catalogue database, a persisted
 * version document and a remote client that reports the current game version. Each operation runs
 * on the IO dispatcher inside outcomeCatching, labelled with the document file path, so failures
 * come back as an Outcome instead of being thrown. The two writing operations each fetch a fresh
 * version from the client and store it under different records in the document.
 */
package fr.selsalin.dostuff.data.gamedata

import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.database.DofusDatabaseFactory
import fr.selsalin.dostuff.data.encyclopedia.DofusDbClient
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.GameDataStatus
import fr.selsalin.dostuff.domain.model.UpdateCheck
import fr.selsalin.dostuff.domain.repository.GameDataRepository
import java.nio.file.Files
import kotlinx.coroutines.withContext

/** Coordinates the local catalogue, its recorded version state, update checks and local game probes. */
class GameDataRepositoryImpl(
    private val factory: DofusDatabaseFactory,
    private val database: DofusDatabase,
    private val document: GameDataDocumentStore,
    private val client: DofusDbClient,
    private val dispatchers: DispatcherProvider,
) : GameDataRepository {

    /**
     * Builds one snapshot from the catalogue file size, its item count, the schema version, the
     * persisted version state and the installation probe; a missing catalogue file reports 0
     * bytes.
     */
    override suspend fun status(): Outcome<GameDataStatus> =
        outcomeCatching(document.file.toString()) {
            withContext(dispatchers.io) {
                val path = factory.databaseFile()
                val persisted = document.read()
                GameDataStatus(
                    cataloguePath = path.toString(),
                    catalogueBytes = if (Files.exists(path)) Files.size(path) else 0,
                    catalogueItemCount = database.itemQueries.count().executeAsOne().toInt(),
                    schemaVersion = factory.schemaVersion(),
                    synchronizedVersion = persisted.synchronizedVersion,
                    lastCheck = persisted.lastCheckVersion?.let { version ->
                        UpdateCheck(version, persisted.lastCheckAtEpochMilli ?: 0)
                    },
                    installation = GameInstallationProbe.detect(),
                )
            }
        }

    /**
     * The version and time are written to the document before being returned, so a later status
     * call reports this same pair as lastCheck.
     */
    override suspend fun checkForUpdate(): Outcome<UpdateCheck> =
        outcomeCatching(document.file.toString()) {
            withContext(dispatchers.io) {
                val version = client.gameVersion()
                val checkedAt = System.currentTimeMillis()
                document.recordCheck(version, checkedAt)
                UpdateCheck(version, checkedAt)
            }
        }

    override suspend fun recordSynchronizedVersion(): Outcome<Unit> =
        outcomeCatching(document.file.toString()) {
            withContext(dispatchers.io) {
                // Stores the version fetched at this moment, not one seen at an earlier check,
                // together with the current time.
                document.recordSynchronized(client.gameVersion(), System.currentTimeMillis())
            }
        }
}
