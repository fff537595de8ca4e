package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.model.craftprofit.CraftOpportunity
import fr.selsalin.dostuff.domain.model.jobxp.JobXpData
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient

/**
 * Recomputes the ranked craft opportunities of the selected job from the current snapshot and
 * market snapshot. Returns the ranked list and the opportunity of the selected result at the
 * chosen craft count (`null` when none matches).
 */
internal fun recomputeCrafts(
    dataset: JobXpData,
    snapshot: CraftProfitUiState,
    viewModel: CraftProfitViewModel,
    priceSnapshot: Map<Int, PricedIngredient>,
): Pair<List<CraftOpportunity>, CraftOpportunity?> {
    // An unknown job gives no recipes, so the list is empty and focused is null.
    val recipes = dataset.recipesByJob[snapshot.selectedJobId].orEmpty()
    // Converts staleDays to a millisecond cutoff, e.g. 3 days is now minus 259,200,000 ms. A null
    // staleDays leaves staleBefore null.
    val staleBefore = snapshot.staleDays?.let { System.currentTimeMillis() - it * 86_400_000L }
    val crafts =
        viewModel.compare(
            recipes = recipes,
            prices = priceSnapshot,
            levels = snapshot.minimumLevel..snapshot.maximumLevel,
            ranking = snapshot.ranking,
            reliableOnly = snapshot.reliableOnly,
            staleBeforeEpochMilli = staleBefore,
            professionLevel = snapshot.liveLevel.takeIf { snapshot.atMyLevel },
        )
    // Keep the selected result while it is still ranked, otherwise fall back to the top one.
    val selectedId =
        snapshot.selectedResultId?.takeIf { id -> crafts.any { it.resultId == id } }
            ?: crafts.firstOrNull()?.resultId
    val focused =
        if (snapshot.craftCount == 1) {
            crafts.firstOrNull { it.resultId == selectedId }
        } else {
            // For several crafts, recompare only the selected recipe with craftCount, using the
            // same filters. The result is null if that recipe no longer passes them.
            viewModel
                .compare(
                    recipes = recipes.filter { it.resultId == selectedId },
                    prices = priceSnapshot,
                    levels = snapshot.minimumLevel..snapshot.maximumLevel,
                    ranking = snapshot.ranking,
                    reliableOnly = snapshot.reliableOnly,
                    staleBeforeEpochMilli = staleBefore,
                    professionLevel = snapshot.liveLevel.takeIf { snapshot.atMyLevel },
                    craftCount = snapshot.craftCount,
                ).firstOrNull()
        }
    return crafts to focused
}
