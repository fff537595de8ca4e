package fr.selsalin.dostuff.presentation.page.craftprofit

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.craftprofit.CraftOpportunity
import fr.selsalin.dostuff.domain.model.craftprofit.CraftRanking
import fr.selsalin.dostuff.domain.model.craftprofit.CraftReadReason
import fr.selsalin.dostuff.domain.model.jobxp.Profession
import fr.selsalin.dostuff.domain.model.jobxp.XpItem
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.presentation.mvi.UiState

/** Everything the craftable profit finder renders. */
@Immutable
data class CraftProfitUiState(
    val isLoaded: Boolean = false,
    val isRefreshing: Boolean = false,
    val professions: List<Profession> = emptyList(),
    /** What the profession picker has typed. */
    val professionQuery: String = "",
    /** The picked profession's jobId, if any. */
    val selectedJobId: Int? = null,
    /** Live XP level per jobId. */
    val jobLevels: Map<Int, Int> = emptyMap(),
    /** The level band's bounds. */
    val minimumLevel: Int = 1,
    val maximumLevel: Int = 200,
    val ranking: CraftRanking = CraftRanking.PROFIT,
    /** Staleness ceiling, in days. */
    val staleDays: Int? = 1,
    val reliableOnly: Boolean = false,
    val atMyLevel: Boolean = false,
    /** Whether this device can capture. */
    val canCapture: Boolean = true,
    val server: GameServer? = null,
    val opportunities: List<CraftOpportunity> = emptyList(),
    /** Result id of the selected row, if any. */
    val selectedResultId: Int? = null,
    /** How many crafts are priced — one by default. */
    val craftCount: Int = 1,
    val selectedBatch: CraftOpportunity? = null,
    val items: Map<Int, XpItem> = emptyMap(),
    val icons: Map<Int, ByteArray> = emptyMap(),
    /** Profession icons, by jobId. */
    val jobIcons: Map<Int, ByteArray> = emptyMap(),
    val followedIds: Set<Int> = emptySet(),
    val errorMessage: String? = null,
) : UiState {
    /** The selected profession, if it is in [professions]. */
    val profession: Profession?
        get() = professions.firstOrNull { it.id == selectedJobId }

    /** The picked profession's live level. */
    val liveLevel: Int?
        get() = jobLevels[selectedJobId]

    /** The opportunity whose result is [selectedResultId], if any. */
    val selected: CraftOpportunity?
        get() = opportunities.firstOrNull { it.resultId == selectedResultId }

    /**
     * Read reasons keyed by item id, one per item, ordered by how many reads each item
     * needs across all opportunities, most first, then by item id.
     */
    val captureReadings: Map<Int, CraftReadReason>
        get() {
            // Entries without a reason are skipped. No opportunities, or none needing a read,
            // gives an empty map.
            val reasons = opportunities.flatMap { quote ->
                buildList {
                    // The result goes in before the ingredients, which sets which reason
                    // distinctBy keeps.
                    quote.resaleReadReason?.let { add(quote.resultId to it) }
                    quote.ingredients.forEach { ingredient ->
                        ingredient.readReason?.let { add(ingredient.itemId to it) }
                    }
                }
            }
            // Counts every occurrence before duplicates are dropped. An item that is one quote's
            // result and another's ingredient counts twice.
            val counts = reasons.groupingBy { it.first }.eachCount()
            // distinctBy keeps the first reason met for each id, so if an item has different
            // reasons, the earliest opportunity's wins. A result's reason is met before its
            // ingredients'. toMap keeps the sorted order. Example: item 7 read by three quotes and
            // item 4 by one gives 7 first. Items with equal counts go in ascending id order.
            return reasons
                .distinctBy { it.first }
                .sortedWith(
                    compareByDescending<Pair<Int, CraftReadReason>> { counts[it.first] }
                        .thenBy { it.first }
                )
                .toMap()
        }

    /** The icon bytes for [id], resolved through its icon id. */
    fun iconOf(id: Int): ByteArray? = items[id]?.let { icons[it.iconId] }
}
