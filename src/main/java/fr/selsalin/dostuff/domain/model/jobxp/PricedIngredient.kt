package fr.selsalin.dostuff.domain.model.jobxp

/**
 * Prix d'un ingrédient, indépendant des quantités d'un calcul : [unitPrice] au détail,
 * [lots] par lot.
 */
data class PricedIngredient(
    val unitPrice: Long?,
    val lots: List<Long>?,
    val reliable: Boolean,
    val observedAtEpochMilli: Long?,
)
