/*
 * Loads effect templates keyed by Int through the repository, returning its Outcome of the map
 * without any change.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class ListEffectTemplatesUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(): Outcome<Map<Int, EffectTemplate>> = repository.effectTemplates()
}
