package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.domain.model.craftprofit.CraftOpportunity
import fr.selsalin.dostuff.domain.model.craftprofit.CraftRanking
import fr.selsalin.dostuff.domain.model.craftprofit.CraftReadReason
import fr.selsalin.dostuff.domain.model.jobxp.PriceQuality
import fr.selsalin.dostuff.presentation.format.NumberText
import kotlin.math.roundToLong

/**
 * Libellés et mise en forme propres à la page « Rentabilité de craft » : classements,
 * motifs de relevé, qualité d'une marge, options des sélecteurs. Pur et sans état.
 */
object CraftProfitLabels {

    fun professions(state: CraftProfitUiState): List<SelectOption> {
        // Trimming keeps surrounding spaces from blocking a match or shifting the highlight. An
        // empty query keeps every profession.
        val query = state.professionQuery.trim()
        return state.professions
            .filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
            .map { profession ->
                val start = if (query.isEmpty()) -1 else profession.name.indexOf(query, ignoreCase = true)
                // Without a known level, the supporting text stays empty.
                val level = state.jobLevels[profession.id]
                SelectOption(
                    id = profession.id.toString(),
                    name = profession.name,
                    // Niveau connu dans la profession, vide sinon.
                    detail = level?.let { "Niv. $it" } ?: "",
                    highlights = if (start < 0) emptyList() else listOf(start..(start + query.length - 1)),
                    // Icône de la profession.
                    iconBytes = state.jobIcons[profession.iconId],
                )
            }
    }

    fun selection(state: CraftProfitUiState): SelectOption? =
        state.profession?.let { profession ->
            SelectOption(
                id = profession.id.toString(),
                name = profession.name,
                detail = state.liveLevel?.let { "Niv. $it" } ?: "",
                // Icône de la profession.
                iconBytes = state.jobIcons[profession.iconId],
            )
        }

    /**
     * This when is exhaustive, so a new ranking will not compile until it gets a label.
     */
    fun ranking(ranking: CraftRanking): String = when (ranking) {
        CraftRanking.COST -> "Coût"
        CraftRanking.RESALE -> "Revente"
        CraftRanking.PROFIT -> "Marge"
        CraftRanking.RETURN -> "Rendement"
    }

    /** Montant en kamas, précédé de `≈` pour un prix moyen, ou `—` s'il manque. */
    fun kamas(amount: Long?, quality: PriceQuality): String =
        amount?.let { (if (quality == PriceQuality.AVERAGE) "≈ " else "") + NumberText.kamas(it) } ?: "—"

    /** Rendement `+50 %` ou `—` s'il manque. `≈` si la marge repose sur un prix moyen. */
    fun returnText(quote: CraftOpportunity): String {
        val rendement = quote.returnPercent ?: return "—"
        // Rounding happens before the sign is chosen: 49.6 gives "+50 %", while 0.4 gives "0 %"
        // with no plus.
        val arrondi = rendement.roundToLong()
        return (if (marginQuality(quote) == PriceQuality.AVERAGE) "≈ " else "") +
            (if (arrondi > 0) "+" else "") + NumberText.grouped(arrondi) + " %"
    }

    /**
     * A null reason means the reading is current.
     */
    fun reason(reason: CraftReadReason?): String = when (reason) {
        null -> "Relevé à jour"
        CraftReadReason.MISSING -> "Prix manquant"
        CraftReadReason.AVERAGE -> "Prix moyen"
        CraftReadReason.STALE -> "Relevé ancien"
    }

    /** Qualité d'une marge : manquante sans marge, moyenne si un des deux prix l'est, fiable sinon. */
    fun marginQuality(quote: CraftOpportunity): PriceQuality {
        return when {
            // A missing profit is checked first, so it wins over an average cost or resale price.
            quote.profit == null -> PriceQuality.MISSING
            quote.costQuality == PriceQuality.AVERAGE ||
                quote.resaleQuality == PriceQuality.AVERAGE -> PriceQuality.AVERAGE
            else -> PriceQuality.RELIABLE
        }
    }
}
