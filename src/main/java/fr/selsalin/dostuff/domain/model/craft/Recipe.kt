package fr.selsalin.dostuff.domain.model.craft

/** La recette d'un objet, telle que décomposée en ingrédients. */
data class Recipe(
    val resultId: Int,
    val jobId: Int,
    val jobLevel: Int,
    val lines: List<RecipeLine>,
)
