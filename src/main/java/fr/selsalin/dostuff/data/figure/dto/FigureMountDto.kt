package fr.selsalin.dostuff.data.figure.dto

import kotlinx.serialization.Serializable

/** Données d'une monture. */
@Serializable
data class FigureMountDto(
    val bone: Int,
    val skins: List<Int> = emptyList(),
    val colors: Map<String, Int> = emptyMap(),
    val size: Int,
)
