package fr.selsalin.dostuff.domain.model.craftprofit

/** Le critère de classement des crafts. */
enum class CraftRanking {
    /** Le moins cher. */
    COST,

    /** Le meilleur prix de revente. */
    RESALE,

    /** Le meilleur gain net. */
    PROFIT,

    /** Le meilleur retour sur l'argent engagé. */
    RETURN,
}
