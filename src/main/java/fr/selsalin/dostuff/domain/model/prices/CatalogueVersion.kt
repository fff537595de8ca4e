package fr.selsalin.dostuff.domain.model.prices

/** Metadata for a versioned item-catalogue snapshot. */
data class CatalogueVersion(
    val version: String,
    private val updatedAtEpochMilli: Long?,
    val itemCount: Int,
)
