package fr.selsalin.dostuff.domain.model.craft

/**
 * Un objet du cabas : soit craftable (avec sa recette), soit non craftable
 * (avec la raison de son exclusion). Le sealed force la gestion exhaustive
 * des deux cas.
 */
sealed interface CraftPlanItem {
    /**
     * Shared by both cases, so callers can group items by id without matching the subtype.
     */
    val itemId: Int

    data class Craftable(
        override val itemId: Int,
        val occurrences: Int,
        val recipe: Recipe,
        val isRetained: Boolean,
    ) : CraftPlanItem

    data class NotCraftable(
        override val itemId: Int,
        private val occurrences: Int,
        val exclusion: CraftExclusion,
    ) : CraftPlanItem
}
