package fr.selsalin.dostuff.presentation.page.craft

/**
 * Ordre de tri de la liste des ingrédients.
 */
enum class CraftIngredientOrder {
    /**
     * Tri par quantité.
     */
    QUANTITY,

    /**
     * Tri par niveau.
     */
    LEVEL,
}
