package fr.selsalin.dostuff.data.optimize.export.dto

import kotlinx.serialization.Serializable

/**
 * Critère portatif : un identifiant de caractéristique + un poids.
 */
@Serializable
data class ObjectiveLineDto(
    val characteristicId: Int = 0,
    val weight: Int = 1,
)
