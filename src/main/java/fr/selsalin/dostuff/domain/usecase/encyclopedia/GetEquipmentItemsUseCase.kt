package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

/** Loads several equipment items by id, dropping ids that fail to resolve. */
class GetEquipmentItemsUseCase(private val repository: EncyclopediaRepository) {
    /**
     * Always Success; unresolved ids are skipped, so results keep input order but may be fewer.
     */
    suspend operator fun invoke(ids: List<Int>): Outcome<List<EquipmentItem>> =
        Outcome.Success(ids.mapNotNull { repository.itemById(it).getOrNull() })
}
