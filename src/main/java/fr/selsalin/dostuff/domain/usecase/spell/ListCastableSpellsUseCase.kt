package fr.selsalin.dostuff.domain.usecase.spell

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.spell.Spell
import fr.selsalin.dostuff.domain.model.spell.SpellLevel
import fr.selsalin.dostuff.domain.repository.SpellRepository

/**
 * Sorts qu'une classe peut utiliser à un niveau donné, chacun à son niveau de
 * sort exact.
 */
class ListCastableSpellsUseCase(
    private val repository: SpellRepository,
) {
    /**
     * Each spell comes paired with its level for characterLevel; the repository does the filtering
     * by breedId.
     */
    suspend operator fun invoke(
        breedId: Int,
        characterLevel: Int,
    ): Outcome<List<Pair<Spell, SpellLevel>>> = repository.castableBy(breedId, characterLevel)
}
