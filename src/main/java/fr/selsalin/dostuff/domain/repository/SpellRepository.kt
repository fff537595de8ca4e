package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.spell.ItemSpellFamily
import fr.selsalin.dostuff.domain.model.spell.Spell
import fr.selsalin.dostuff.domain.model.spell.SpellLevel

/** Read access to the game's spell catalogue. */
interface SpellRepository {

    /**
     * Returns spells of [breedId]. Common spells are included unless [includeCommon] is false.
     */
    suspend fun spellsOf(breedId: Int, includeCommon: Boolean = true): Outcome<List<Spell>>

    /**
     * Returns every level of [spellId].
     */
    suspend fun levelsOf(spellId: Int): Outcome<List<SpellLevel>>

    /** Spells [breedId] can cast at [characterLevel], each paired with a level. */
    suspend fun castableBy(
        breedId: Int,
        characterLevel: Int,
        includeCommon: Boolean = true,
    ): Outcome<List<Pair<Spell, SpellLevel>>>

    /** Item-granted spells, optionally limited to [family]. */
    suspend fun itemSpells(family: ItemSpellFamily? = null): Outcome<List<Spell>>
}
