/*
 * Carries one figure part as nested float lists serialized as "e" and nested integer lists
 * serialized as "c".
 */
package fr.selsalin.dostuff.data.figure.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FigurePartDto(
    @SerialName("e") val entries: List<List<Float>>,
    @SerialName("c") val chunks: List<List<Int>>
)
