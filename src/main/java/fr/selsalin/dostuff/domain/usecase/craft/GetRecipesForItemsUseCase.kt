/*
 * Loads the recipes for the given item ids, returning the repository's Outcome unchanged.
 */
package fr.selsalin.dostuff.domain.usecase.craft

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.craft.Recipe
import fr.selsalin.dostuff.domain.repository.CraftRepository

class GetRecipesForItemsUseCase(private val repository: CraftRepository) {
    suspend operator fun invoke(itemIds: List<Int>): Outcome<List<Recipe>> = repository.recipesFor(itemIds)
}
