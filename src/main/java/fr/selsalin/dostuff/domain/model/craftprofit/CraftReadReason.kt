package fr.selsalin.dostuff.domain.model.craftprofit

/** Le motif pour lequel un prix est à relire. */
enum class CraftReadReason {
    /** Prix absent. */
    MISSING,

    /** Cote moyenne, pas une vente réelle. */
    AVERAGE,

    /** Prix périmé. */
    STALE,
}
