package fr.selsalin.dostuff.domain.model.craft

/** Pourquoi un objet ne peut pas être calculé en artisanat. */
enum class CraftExclusion {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    QUEST,

    BREEDING,

    /** Aucune recette n'a été trouvée. */
    NO_RECIPE,
}
