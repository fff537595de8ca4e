/*
 * Serializable payload carrying one error message, left empty when the decoded input omits it.
 */
package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

@Serializable
data class PriceErrorDto(val error: String = "")
