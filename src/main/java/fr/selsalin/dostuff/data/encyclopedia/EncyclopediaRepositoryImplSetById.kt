package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.EquipmentSet

/** Looks up one set by id among the encyclopedia sets. */
internal suspend fun EncyclopediaRepositoryImpl.setByIdOutcome(id: Int): Outcome<EquipmentSet> =
    when (val loaded = outcomeCatching("encyclopedia.db") { sets() }) {
        is Outcome.Failure -> loaded
        is Outcome.Success ->
            loaded.value[id]?.let { Outcome.Success(it) } ?: Outcome.Failure(DomainError.NotFound("set $id"))
    }
