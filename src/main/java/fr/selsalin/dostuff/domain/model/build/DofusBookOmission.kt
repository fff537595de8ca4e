package fr.selsalin.dostuff.domain.model.build

/** What the DofusBook export could not carry. */
enum class DofusBookOmission {
    /**
     * The declaration order fixes each constant's ordinal.
     */
    CLASS_AND_NAME,
    MOUNT,
    PET_LEVEL,
    PER_ITEM_FORGE,
    RUNES,
    UNKNOWN_STATISTIC,
}
