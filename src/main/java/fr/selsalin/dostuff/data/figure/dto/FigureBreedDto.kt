package fr.selsalin.dostuff.data.figure.dto

import kotlinx.serialization.Serializable

/** Listes d'identifiants par genre pour une race donnée. */
@Serializable
data class FigureBreedDto(
    val male: List<Int> = emptyList(),
    val female: List<Int> = emptyList(),
)
