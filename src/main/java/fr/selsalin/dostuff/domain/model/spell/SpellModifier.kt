package fr.selsalin.dostuff.domain.model.spell

/**
 * Equality compares all three fields, so duplicate modifiers collapse in sets.
 */
data class SpellModifier(
    /** Spell the modification applies to */
    val spellId: Int,
    /** Effect the modification applies on */
    val effectId: Int,
    /** Amount the effect is being boosted or nerfed by */
    val amount: Int,
)
