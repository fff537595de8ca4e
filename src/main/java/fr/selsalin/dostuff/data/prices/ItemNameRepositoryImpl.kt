package fr.selsalin.dostuff.data.prices

import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.repository.ItemNameRepository
import kotlinx.coroutines.withContext

/**
 * Levée des IDs numériques → noms français, depuis la base bundlée (lecture seule : ressources de
 * craft, d'apparence, ressources non-craftables puis équipement). Un ID sans nom trouvé est absent
 * de la map renvoyée.
 */
class ItemNameRepositoryImpl(
    private val database: DofusDatabase,
    private val dispatchers: DispatcherProvider,
) : ItemNameRepository {

    /**
     * IDs are bound as Long in the queries and stored back as Int keys.
     */
    override suspend fun namesOf(itemIds: Collection<Int>): Outcome<Map<Int, String>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                val names = HashMap<Int, String>()
                // Duplicates are dropped before slicing, so each ID is queried once per table. For
                // example, 1,200 distinct IDs give slices of 500, 500 and 200. An empty input
                // gives no slice, no query and an empty map.
                val ids = itemIds.distinct().map { it.toLong() }.chunked(SLICE)
                // Pour un même ID, la dernière table interrogée l'emporte.
                ids.forEach { slice ->
                    database.craftResourceQueries.selectByIds(slice).executeAsList()
                        .forEach { names[it.id.toInt()] = it.nameFr }
                }
                ids.forEach { slice ->
                    database.appearanceQueries.selectNamesByIds(slice).executeAsList()
                        .forEach { names[it.id.toInt()] = it.nameFr }
                }
                ids.forEach { slice ->
                    database.resourceQueries.selectNamesByIds(slice).executeAsList()
                        .forEach { names[it.id.toInt()] = it.nameFr }
                }
                // This table is queried last, so an equipment name overrides any earlier match for
                // the same ID.
                ids.forEach { slice ->
                    database.itemQueries.selectNamesByIds(slice).executeAsList()
                        .forEach { names[it.id.toInt()] = it.nameFr }
                }
                names
            }
        }

    private companion object {
        const val STORE = "encyclopedia.db"
        /** Nombre maximal d'IDs par requête. */
        const val SLICE = 500
    }
}
