/*
 * Turns the resource search into an Outcome by running the finder inside outcomeCatching, tagged
 * "encyclopedia.db".
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.ResourceItem

class ResourceItemLookup(private val id: Int, private val repository: EncyclopediaRepositoryImpl) {
    /**
     * A Failure is returned unchanged, a found resource is rewrapped as Success, and a null result
     * becomes NotFound("resource <id>").
     */
    suspend operator fun invoke(): Outcome<ResourceItem> =
        when (val found = outcomeCatching("encyclopedia.db") { ResourceItemFinder(repository, id)() }) {
            is Outcome.Failure -> found
            is Outcome.Success ->
                found.value?.let { Outcome.Success(it) } ?: Outcome.Failure(DomainError.NotFound("resource $id"))
        }
}
