package fr.selsalin.dostuff.domain.model.craft

/** Provenance d'un prix. */
enum class CraftPriceSource {
    /**
     * Reordering entries changes ordinals and compareTo results for this enum.
     */
    AVERAGE,

    HDV,
}
