package fr.selsalin.dostuff.domain.model

/**
 * The full description of one catalogue search: the free text plus every structured
 * condition on the items that text is matched against.
 *
 * @property slots slots the item may occupy, empty meaning any.
 * @property families at least one.
 * @property resourceTypes finer restriction for [ItemFamily.RESOURCES].
 * @property appearanceTypes finer restriction for [ItemFamily.APPEARANCE].
 */
public data class ItemQuery(
    val text: String = "",
    val slots: Map<EquipmentSlot, Set<String>> = emptyMap(),
    val gameMasterItems: GameMasterVisibility = GameMasterVisibility.HIDDEN,
    val thresholds: List<CharacteristicThreshold> = emptyList(),
    val levelRange: IntRange? = null,
    val setsOnly: Boolean = false,
    val families: Set<ItemFamily> = setOf(ItemFamily.EQUIPMENT),
    val resourceTypes: Set<Int>? = null,
    val appearanceTypes: Set<Int>? = null,
) {
    /**
     * Every instance, including one made by copy(), holds at least one family, because an empty
     * set throws IllegalArgumentException here. isEmpty never looks at families, so a query counts
     * as empty whatever families it names.
     */
    init {
        require(families.isNotEmpty()) { "A query must name at least one family" }
    }

    /** True when nothing narrows the search. */
    public val isEmpty: Boolean
        get() = text.isBlank()
                && slots.isEmpty()
                && thresholds.isEmpty()
                && levelRange == null
                && !setsOnly
                && resourceTypes == null
                && appearanceTypes == null
                && gameMasterItems == GameMasterVisibility.HIDDEN

    /**
     * All is private, so only code inside ItemQuery can reach it.
     */
    public companion object {
        /** The query with every default. */
        private val All: ItemQuery = ItemQuery()
    }
}
