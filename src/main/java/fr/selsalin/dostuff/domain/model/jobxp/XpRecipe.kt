package fr.selsalin.dostuff.domain.model.jobxp

/**
 * Recette fabricable pour le leveling.
 *
 *  - [slots]            : nombre d'emplacements d'ingrédients.
 *  - [xpRatio]          : ratio d'expérience attribué à la recette.
 */
data class XpRecipe(
    val resultId: Int,
    val jobId: Int,
    val level: Int,
    val slots: Int,
    val xpRatio: Double,
    val ingredients: List<XpIngredient>,
)
