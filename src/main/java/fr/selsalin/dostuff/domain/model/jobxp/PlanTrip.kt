package fr.selsalin.dostuff.domain.model.jobxp

/** Un voyage : une série de paliers faits d'affilée. */
data class PlanTrip(
    val index: Int,
    val levelFrom: Int,
    val levelTo: Int,
    val crafts: List<TripCraft>,
    /** Ce qu'il faut avoir en main pour le voyage. */
    val ingredients: List<PlanIngredient>,
    val weight: Long,
)
