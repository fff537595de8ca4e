/*
 * Lists the crafting jobs by delegating directly to the repository and returning its Outcome.
 */
package fr.selsalin.dostuff.domain.usecase.craft

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.craft.CraftJob
import fr.selsalin.dostuff.domain.repository.CraftRepository

class ListCraftJobsUseCase(private val repository: CraftRepository) {
    suspend operator fun invoke(): Outcome<List<CraftJob>> = repository.jobs()
}
