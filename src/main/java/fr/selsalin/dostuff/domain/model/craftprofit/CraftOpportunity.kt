package fr.selsalin.dostuff.domain.model.craftprofit

import fr.selsalin.dostuff.domain.model.jobxp.PriceQuality

/**
 * Une opportunité de craft d'une recette.
 *
 * @param resultId l'item produit.
 * @param level le niveau de la recette.
 * @param cost coût pour [craftCount] crafts, null si un prix manque.
 * @param resale prix de vente du résultat, null s'il est inconnu.
 * @param costQuality qualité du coût.
 * @param resaleQuality qualité du prix de vente.
 * @param resaleReadReason pourquoi le prix du résultat est à relire ; null quand le prix connu suffit.
 *   [ingredients] porte la même info par ingrédient.
 * @param craftCount nombre de crafts pour lequel [cost] est exprimé.
 */
data class CraftOpportunity(
    val resultId: Int,
    val level: Int,
    val ingredients: List<CraftIngredientQuote>,
    val cost: Long?,
    val resale: Long?,
    val costQuality: PriceQuality,
    val resaleQuality: PriceQuality,
    val resaleReadReason: CraftReadReason?,
    val craftCount: Int = 1,
) {
    /** Gain d'un coup, absent tant que l'un des deux prix manque. */
    val profit: Long?
        get() = if (cost != null && resale != null) resale - cost else null

    /** Retour sur investissement, en pourcentage. */
    val returnPercent: Double?
        get() = cost?.takeIf { it > 0 }?.let { c -> profit?.let { p -> p * 100.0 / c } }

    /**
     * Les items dont le prix est à relire : le résultat s'il a un motif de lecture, puis chaque ingrédient
     * qui en a un, sans doublon.
     */
    val captureIds: List<Int>
        get() = buildList {
            // The result goes first, and distinct() keeps first occurrences, so a result that is
            // also a flagged ingredient stays in front.
            if (resaleReadReason != null) add(resultId)
            // Ingredients keep list order and only those with a readReason are added. For example,
            // flagged result 10 with flagged ingredients 20 and 10 gives [10, 20].
            ingredients.filter { it.readReason != null }.forEach { add(it.itemId) }
        }.distinct()
}
