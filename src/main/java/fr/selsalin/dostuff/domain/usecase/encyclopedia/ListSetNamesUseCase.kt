/*
 * Returns the repository's map of set names keyed by Int, passing its Outcome through unchanged.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class ListSetNamesUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(): Outcome<Map<Int, String>> = repository.setNames()
}
