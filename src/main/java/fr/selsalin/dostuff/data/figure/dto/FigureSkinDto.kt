/*
 * Holds one figure skin's name, number lists and named parts for serialization with
 * kotlinx.serialization.
 */
package fr.selsalin.dostuff.data.figure.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The keys pos and slot fill positions and colorSlots, and every other key matches its property
 * name.
 */
@Serializable
data class FigureSkinDto(
    val name: String,
    val textures: Int,
    @SerialName("pos") val positions: List<Float>,
    @SerialName("slot") val colorSlots: List<Int>,
    val uv: List<Float>,
    val indices: List<Int>,
    val symbols: List<String>,
    val empty: List<String>,
    val parts: Map<String, FigurePartDto>,
)
