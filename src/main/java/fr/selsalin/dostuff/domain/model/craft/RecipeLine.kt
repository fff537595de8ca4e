package fr.selsalin.dostuff.domain.model.craft

/** Un ingrédient d'une recette et sa quantité. */
data class RecipeLine(
    val ingredientId: Int,
    val quantity: Int,
)
