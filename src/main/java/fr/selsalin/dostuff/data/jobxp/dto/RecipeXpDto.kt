/*
 * Serializable recipe record with ids, level, slots, XP ratio and nested integer ingredient lists.
 */
package fr.selsalin.dostuff.data.jobxp.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode; a missing xpRatio becomes -1.0.
 */
@Serializable
data class RecipeXpDto(
    val resultId: Int = 0,
    val jobId: Int = 0,
    val level: Int = 0,
    val slots: Int = 0,
    val xpRatio: Double = -1.0,
    val ingredients: List<List<Int>> = emptyList(),
)
