/*
 * Loads the craft resources for the given ids, passing the repository's Outcome straight through.
 */
package fr.selsalin.dostuff.domain.usecase.craft

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.craft.CraftResource
import fr.selsalin.dostuff.domain.repository.CraftRepository

class GetCraftResourcesUseCase(private val repository: CraftRepository) {
    suspend operator fun invoke(ids: List<Int>): Outcome<List<CraftResource>> = repository.resourcesFor(ids)
}
