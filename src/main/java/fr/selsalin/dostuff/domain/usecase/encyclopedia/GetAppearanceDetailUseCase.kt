/*
 * Exposes a single appearance lookup by id as a callable object, passing the repository's Outcome
 * through unchanged, failures included.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppearanceItem
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class GetAppearanceDetailUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(id: Int): Outcome<AppearanceItem> = repository.appearanceById(id)
}
