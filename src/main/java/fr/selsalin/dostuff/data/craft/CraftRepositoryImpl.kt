/*
 * Reads crafting data (recipes, jobs, resources) from the local database on the IO dispatcher and
 * converts rows into domain models with Long ids narrowed to Int. Each query runs inside
 * outcomeCatching tagged with the store name, so errors come back as an Outcome rather than being
 * thrown.
 */
package fr.selsalin.dostuff.data.craft

import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.craft.CraftJob
import fr.selsalin.dostuff.domain.model.craft.CraftResource
import fr.selsalin.dostuff.domain.model.craft.Recipe
import fr.selsalin.dostuff.domain.model.craft.RecipeLine
import fr.selsalin.dostuff.domain.repository.CraftRepository
import kotlinx.coroutines.withContext

class CraftRepositoryImpl(
    private val database: DofusDatabase,
    private val dispatchers: DispatcherProvider,
) : CraftRepository {

    override suspend fun recipesFor(itemIds: List<Int>): Outcome<List<Recipe>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                // Empty input returns an empty list without running either query.
                if (itemIds.isEmpty()) {
                    emptyList()
                } else {
                    val ids = itemIds.map { it.toLong() }
                    // Grouping ingredient rows by resultId lets each recipe find its lines with
                    // one map lookup; rows (10,a), (10,b), (11,c) become {10:[a,b], 11:[c]}.
                    val lines = database.recipeIngredientQueries
                        .selectForResults(ids)
                        .executeAsList()
                        .groupBy { it.resultId }
                    // Only ids that have a recipe row yield a Recipe, so the result may be shorter
                    // than itemIds; a recipe with no ingredient rows gets empty lines through
                    // orEmpty.
                    database.recipeQueries
                        .selectByResultIds(ids)
                        .executeAsList()
                        .map { row ->
                            Recipe(
                                resultId = row.resultId.toInt(),
                                jobId = row.jobId.toInt(),
                                jobLevel = row.jobLevel.toInt(),
                                lines = lines[row.resultId].orEmpty().map { line ->
                                    RecipeLine(line.ingredientId.toInt(), line.quantity.toInt())
                                },
                            )
                        }
                }
            }
        }

    override suspend fun jobs(): Outcome<List<CraftJob>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                database.craftJobQueries.selectAll().executeAsList()
                    .map { CraftJob(it.id.toInt(), it.nameFr, it.iconId.toInt()) }
            }
        }

    override suspend fun resourcesFor(ids: List<Int>): Outcome<List<CraftResource>> =
        withContext(dispatchers.io) {
            outcomeCatching(STORE) {
                // Same empty-input shortcut as recipesFor, skipping the query.
                if (ids.isEmpty()) emptyList()
                else database.craftResourceQueries.selectByIds(ids.map { it.toLong() })
                    .executeAsList().map { CraftResource(it.id.toInt(), it.nameFr, it.iconId.toInt(), it.level.toInt()) }
            }
        }

    private companion object {
        /**
         * Store label handed to outcomeCatching by every query in this class.
         */
        const val STORE = "encyclopedia.db"
    }
}
