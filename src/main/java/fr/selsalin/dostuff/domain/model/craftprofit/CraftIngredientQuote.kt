package fr.selsalin.dostuff.domain.model.craftprofit

import fr.selsalin.dostuff.domain.model.jobxp.PriceQuality

/**
 * Un ingrédient avec son prix courant.
 *
 * @param quality qualité de la lecture de prix de l'ingrédient.
 * @param readReason pourquoi le prix de l'ingrédient est à relire ; null quand le prix connu suffit.
 */
data class CraftIngredientQuote(
    val itemId: Int,
    val quantity: Long,
    /** Coût du besoin, null sans prix connu. */
    val cost: Long?,
    val quality: PriceQuality,
    val readReason: CraftReadReason?,
)
