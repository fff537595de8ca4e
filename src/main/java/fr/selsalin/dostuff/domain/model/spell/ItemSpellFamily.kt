package fr.selsalin.dostuff.domain.model.spell

/** Kind of item that grants a [Spell]. */
enum class ItemSpellFamily {
    /**
     * Declaration order fixes ordinal and natural ordering, so reordering changes both.
     */
    DOFUS,
    LEGENDARY_ITEM,
    LEGENDARY_ITEM_TRIGGERED,
}
