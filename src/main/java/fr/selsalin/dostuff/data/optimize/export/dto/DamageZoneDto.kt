package fr.selsalin.dostuff.data.optimize.export.dto

import kotlinx.serialization.Serializable

/** Zone de dégâts — forme, rayon, rayon minimal, pas et nombre. */
@Serializable
data class DamageZoneDto(
    val shape: String = "POINT",
    val radius: Int = 0,
    val minimumRadius: Int = 0,
    val step: Int = 0,
    val count: Int = 0,
)
