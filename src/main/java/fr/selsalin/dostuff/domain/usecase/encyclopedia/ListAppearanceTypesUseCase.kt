/*
 * Lists appearance types as a callable object, returning the repository's Outcome unchanged, with
 * no filtering or sorting here.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppearanceType
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class ListAppearanceTypesUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(): Outcome<List<AppearanceType>> = repository.appearanceTypes()
}
