package fr.selsalin.dostuff.domain.usecase.spell

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.spell.ItemSpellFamily
import fr.selsalin.dostuff.domain.model.spell.Spell
import fr.selsalin.dostuff.domain.repository.SpellRepository

/**
 * Sorts dont un équipement reprend l'effet.
 */
class ListItemSpellsUseCase(
    private val repository: SpellRepository,
) {
    /**
     * @param family restreint à une seule famille d'effet ; `null` les ramène toutes.
     */
    suspend operator fun invoke(family: ItemSpellFamily? = null): Outcome<List<Spell>> =
        repository.itemSpells(family)
}
