/*
 * Exposes the equipment set lookup by id as a callable object, returning the repository's Outcome
 * without any change.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class GetEquipmentSetUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(id: Int): Outcome<EquipmentSet> = repository.setById(id)
}
