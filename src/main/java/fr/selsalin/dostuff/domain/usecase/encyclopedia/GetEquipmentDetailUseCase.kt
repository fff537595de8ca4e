/*
 * Loads an equipment item by id, returns the repository's failure as is if that fails, otherwise
 * adds its set and wraps both in a detail.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentDetail
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

/** A displayable equipment item plus its set, when the set record is available. */
class GetEquipmentDetailUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(id: Int): Outcome<EquipmentDetail> {
        val item = when (val outcome = repository.itemById(id)) {
            is Outcome.Success -> outcome.value
            is Outcome.Failure -> return outcome
        }
        // With no setId the set lookup is skipped, and a failed set lookup becomes null instead of
        // failing the whole detail.
        val set = item.setId?.let { repository.setById(it).getOrNull() }
        return Outcome.Success(EquipmentDetail(item, set))
    }
}
