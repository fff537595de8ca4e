/*
 * Serializable result of a price contribution, pairing the accepted contribution data with a
 * version string.
 */
package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

@Serializable
data class PriceContributionResultDto(
    val accepted: ContributionAcceptedDto,
    val version: String,
)
