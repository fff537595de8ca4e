package fr.selsalin.dostuff.data.database

/**
 * L'ingrédient d'une recette. [ordinal] fixe l'ordre des ingrédients dans la recette.
 */
public data class RecipeIngredient(
  public val resultId: Long,
  public val ordinal: Long,
  public val ingredientId: Long,
  public val quantity: Long,
)
