/*
 * Serializable slot rule whose three fields are stored under the one-letter keys t, i and r.
 */
package fr.selsalin.dostuff.data.figure.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FigureSlotRuleDto(
  @SerialName("t") val ruleType: Int,
  @SerialName("i") val ruleInfo: Int,
  @SerialName("r") val rules: List<List<Int>>
)
