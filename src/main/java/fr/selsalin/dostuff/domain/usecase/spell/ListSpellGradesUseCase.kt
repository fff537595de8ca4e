/*
 * Fetches the levels of one spell by passing the id straight to SpellRepository.levelsOf and
 * returning its outcome unchanged.
 */
package fr.selsalin.dostuff.domain.usecase.spell

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.spell.SpellLevel
import fr.selsalin.dostuff.domain.repository.SpellRepository

/**
 * Niveaux d'un sort précis.
 */
class ListSpellGradesUseCase(
    private val repository: SpellRepository,
) {
    suspend operator fun invoke(spellId: Int): Outcome<List<SpellLevel>> =
        repository.levelsOf(spellId)
}
