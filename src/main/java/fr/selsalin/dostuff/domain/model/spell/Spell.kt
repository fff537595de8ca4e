package fr.selsalin.dostuff.domain.model.spell

/**
 * Equality also covers private fields, so variants sharing one id are unequal.
 */
data class Spell(
    val id: Int,
    val breedId: Int,
    private val variantId: Int,
    private val variantRank: Int,
    private val order: Int,
    val iconId: Int,
    val name: String,
    private val description: String,
    /** Item family granting this spell, or null when none is set. */
    val family: ItemSpellFamily? = null,
) {
    /**
     * Empty companion so extensions can be attached to Spell.Companion.
     */
    companion object

    /** True for common spells (breed id 19). */
    val isCommon: Boolean get() = breedId == 19

    /** True for spells granted by an item (breed id 100). */
    val isGrantedByAnItem: Boolean get() = breedId == 100
}
