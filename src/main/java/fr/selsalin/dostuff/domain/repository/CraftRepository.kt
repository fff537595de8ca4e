package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.craft.CraftJob
import fr.selsalin.dostuff.domain.model.craft.CraftResource
import fr.selsalin.dostuff.domain.model.craft.Recipe

/**
 * Read access to crafting data: recipes, jobs and priced resources, all looked up by integer id.
 */
interface CraftRepository {

    /** Recipes producing any of [itemIds], each with its ingredients. */
    suspend fun recipesFor(itemIds: List<Int>): Outcome<List<Recipe>>

    /** Every craft job with its skills. */
    suspend fun jobs(): Outcome<List<CraftJob>>

    /** Resources among [ids], each with its current community price. */
    suspend fun resourcesFor(ids: List<Int>): Outcome<List<CraftResource>>
}
