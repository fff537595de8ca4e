/*
 * Serializable container for a job XP document; any field missing from the input decodes as an
 * empty list or map.
 */
package fr.selsalin.dostuff.data.jobxp.dto

import kotlinx.serialization.Serializable

@Serializable
data class JobXpDocumentDto(
    val xpFloor: List<Long> = emptyList(),
    val professions: List<ProfessionDto> = emptyList(),
    val recipes: List<RecipeXpDto> = emptyList(),
    val items: Map<String, ItemXpDto> = emptyMap(),
)
