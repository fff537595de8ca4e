package fr.selsalin.dostuff.domain.model.prices

/** The outcome of one contribution to the index. */
data class ContributionReceipt(
    private val acceptedAverages: Int,
    private val acceptedListings: Int,
    private val version: String,
)
