/*
 * Filters recipes to the level range and, when a profession level is given, to recipes at or below
 * it, then quotes each one and sorts the results by the chosen ranking. Each quote merges repeated
 * ingredient lines, scales quantities by the craft count and costs them through LotPricing. The
 * helpers usable, quality and reason serve both the ingredients and the crafted result.
 */
package fr.selsalin.dostuff.domain.usecase.craftprofit

import fr.selsalin.dostuff.domain.model.craftprofit.CraftIngredientQuote
import fr.selsalin.dostuff.domain.model.craftprofit.CraftOpportunity
import fr.selsalin.dostuff.domain.model.craftprofit.CraftRanking
import fr.selsalin.dostuff.domain.model.craftprofit.CraftReadReason
import fr.selsalin.dostuff.domain.model.jobxp.LotPricing
import fr.selsalin.dostuff.domain.model.jobxp.PriceQuality
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient
import fr.selsalin.dostuff.domain.model.jobxp.XpRecipe

/**
 * Quotes and ranks recipes within a level range, optionally capped at the profession level.
 */
class CompareCraftsUseCase {
    operator fun invoke(
        recipes: List<XpRecipe>,
        prices: Map<Int, PricedIngredient>,
        levels: IntRange,
        ranking: CraftRanking,
        reliableOnly: Boolean,
        staleBeforeEpochMilli: Long?,
        professionLevel: Int? = null,
        craftCount: Int = 1,
    ): List<CraftOpportunity> {
        // A zero or negative count throws IllegalArgumentException before any recipe is quoted.
        require(craftCount > 0) { "Craft count must be positive" }
        return recipes
            .filter { it.level in levels && (professionLevel == null || it.level <= professionLevel) }
            .map { recipe -> quote(recipe, prices, reliableOnly, staleBeforeEpochMilli, craftCount) }
            // Unpriced entries sort last; cost ranks cheapest first, other rankings highest first.
            .sortedWith { left, right ->
                val leftValue = value(left, ranking)
                val rightValue = value(right, ranking)
                when {
                    leftValue == null && rightValue != null -> 1
                    leftValue != null && rightValue == null -> -1
                    leftValue != null && rightValue != null && leftValue != rightValue ->
                        if (ranking == CraftRanking.COST) leftValue.compareTo(rightValue)
                        else rightValue.compareTo(leftValue)
                    // Equal values, or both missing, fall back to lower level first and then
                    // resultId, so the order does not depend on the input order.
                    left.level != right.level -> left.level.compareTo(right.level)
                    else -> left.resultId.compareTo(right.resultId)
                }
            }
    }

    private fun quote(
        recipe: XpRecipe, prices: Map<Int, PricedIngredient>, reliableOnly: Boolean,
        staleBefore: Long?, craftCount: Int,
    ): CraftOpportunity {
        // Lines sharing an itemId are merged. For example, lines of 3 and 2 with craftCount 4 give
        // (3 + 2) * 4 = 20. Summing as Long keeps large totals from overflowing Int.
        val ingredients = recipe.ingredients.groupBy { it.itemId }.map { (itemId, lines) ->
            val quantity = lines.sumOf { it.quantity.toLong() } * craftCount
            val price = prices[itemId]
            val usable = usable(price, reliableOnly)
            // With no usable price the cost stays null, so quality reports MISSING for that
            // ingredient.
            val cost = usable?.let { LotPricing.cheapestFor(quantity, it.lots, it.unitPrice) }
            CraftIngredientQuote(itemId, quantity, cost, quality(usable, cost), reason(price, staleBefore))
        }
        val resultPrice = prices[recipe.resultId]
        val usableResult = usable(resultPrice, reliableOnly)
        val resale = usableResult?.unitPrice?.let { it * craftCount }
        // The recipe cost is null when there are no ingredients or any ingredient is unpriced, so
        // a partial sum is never reported.
        val cost = ingredients.takeIf { list -> list.isNotEmpty() && list.all { it.cost != null } }?.sumOf { it.cost!! }
        val costQuality = when {
            cost == null -> PriceQuality.MISSING
            // A single AVERAGE ingredient downgrades the whole recipe cost to AVERAGE.
            ingredients.any { it.quality == PriceQuality.AVERAGE } -> PriceQuality.AVERAGE
            else -> PriceQuality.RELIABLE
        }
        return CraftOpportunity(
            recipe.resultId, recipe.level, ingredients,
            cost, resale, costQuality,
            quality(usable(resultPrice, reliableOnly), resale), reason(resultPrice, staleBefore),
            craftCount,
        )
    }

    /**
     * A price counts only when it has a unitPrice. With reliableOnly, unreliable prices are
     * dropped as well.
     */
    private fun usable(price: PricedIngredient?, reliableOnly: Boolean): PricedIngredient? =
        price?.takeIf { it.unitPrice != null && (!reliableOnly || it.reliable) }

    private fun quality(price: PricedIngredient?, amount: Long?): PriceQuality = when {
        amount == null -> PriceQuality.MISSING
        price?.reliable == true -> PriceQuality.RELIABLE
        else -> PriceQuality.AVERAGE
    }

    /**
     * Receives the raw price rather than the usable one, so under reliableOnly an unreliable price
     * still reads AVERAGE. Checks run in order: missing, then unreliable, then stale. A null
     * observation time counts as stale whenever a threshold is given.
     */
    private fun reason(price: PricedIngredient?, staleBefore: Long?): CraftReadReason? = when {
        price == null || price.unitPrice == null -> CraftReadReason.MISSING
        !price.reliable -> CraftReadReason.AVERAGE
        staleBefore != null && price.observedAtEpochMilli.let { observed -> observed == null || observed < staleBefore } -> CraftReadReason.STALE
        else -> null
    }

    /**
     * A null here places the opportunity after every priced one in the sort.
     */
    private fun value(quote: CraftOpportunity, ranking: CraftRanking): Double? = when (ranking) {
        CraftRanking.COST -> quote.cost?.toDouble()
        CraftRanking.RESALE -> quote.resale?.toDouble()
        CraftRanking.PROFIT -> quote.profit?.toDouble()
        CraftRanking.RETURN -> quote.returnPercent
    }
}
