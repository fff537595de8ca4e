/*
 * Serializable recipe record holding a result, its level, a job id and ingredient lists.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent, giving zero or empty lists.
 */
@Serializable
internal data class RecipeDto(
    val resultId: Int = 0,
    val resultLevel: Int = 0,
    val jobId: Int = 0,
    val ingredientIds: List<Int> = emptyList(),
    val quantities: List<Int> = emptyList(),
)
