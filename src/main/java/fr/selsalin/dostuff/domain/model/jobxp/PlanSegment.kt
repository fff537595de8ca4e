package fr.selsalin.dostuff.domain.model.jobxp

/**
 * Un palier recommandé : la recette choisie pour faire passer le métier de [levelFrom] à
 * [levelTo].
 */
data class PlanSegment(
    val levelFrom: Int,
    val levelTo: Int,
    val resultId: Int,
    val crafts: Long,
    val experienceEach: Long,
    val experienceTotal: Long,
    /** Coût d'une fabrication ; null si inconnu. */
    val kamasEach: Long?,
    /** Coût total du palier ; null si inconnu. */
    val kamasTotal: Long?,
    val priceQuality: PriceQuality,
)
