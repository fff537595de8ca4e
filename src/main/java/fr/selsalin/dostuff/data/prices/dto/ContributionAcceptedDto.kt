package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/** Counts of averages and listings accepted from a contribution. */
@Serializable
data class ContributionAcceptedDto(val averages: Int = 0, val listings: Int = 0)
