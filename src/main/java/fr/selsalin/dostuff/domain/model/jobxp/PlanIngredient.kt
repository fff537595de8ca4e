package fr.selsalin.dostuff.domain.model.jobxp

/** Un ingrédient à acheter, avec sa quantité et son prix. */
data class PlanIngredient(
    val itemId: Int,
    val quantity: Long,
    val unitPrice: Long?,
    val totalPrice: Long?,
    val reliable: Boolean,
    val observedAtEpochMilli: Long?,
)
