package fr.selsalin.dostuff.domain.model.optimize

/**
 * One line of the optimisation objective : a characteristic and the weight it carries.
 */
data class ObjectiveLine(
    val characteristicId: Int,
    val weight: Int = 1,
)
