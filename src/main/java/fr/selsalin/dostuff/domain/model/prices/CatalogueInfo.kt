package fr.selsalin.dostuff.domain.model.prices

/** A snapshot of the synced item catalogue. */
data class CatalogueInfo(
    val version: String,
    val itemCount: Int,
    val syncedAtEpochMilli: Long,
)
