package fr.selsalin.dostuff.domain.usecase.jobxp

import fr.selsalin.dostuff.domain.model.jobxp.CaptureSuggestion
import fr.selsalin.dostuff.domain.model.jobxp.CraftXpModel
import fr.selsalin.dostuff.domain.model.jobxp.LevelingPlan
import fr.selsalin.dostuff.domain.model.jobxp.LotPricing
import fr.selsalin.dostuff.domain.model.jobxp.PlanIngredient
import fr.selsalin.dostuff.domain.model.jobxp.PlanObjective
import fr.selsalin.dostuff.domain.model.jobxp.PlanOptions
import fr.selsalin.dostuff.domain.model.jobxp.PlanSegment
import fr.selsalin.dostuff.domain.model.jobxp.PlanStatus
import fr.selsalin.dostuff.domain.model.jobxp.PlanTrip
import fr.selsalin.dostuff.domain.model.jobxp.PriceQuality
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient
import fr.selsalin.dostuff.domain.model.jobxp.TripCraft
import fr.selsalin.dostuff.domain.model.jobxp.XpRecipe

/**
 * # The jobs XP planning heart.
 *
 * ## Goal
 * From the current position, a target level, the craftable recipes, the plan options and (where
 * known) ingredient prices, build the **ordered plan** : the succession of recipes to craft, with
 * for each the levels gained, the experience, the quantity of crafts, the cost, and — on the whole
 * plan — the per-resource quantities to fetch.
 *   - **Deterministic.** Given the same inputs, the same output. No [kotlin.random.Random], no wall
 *     clock read inside — the freshness threshold is passed in by the caller.
 *   - **Optimisation objective.** If prices are in use, CHEAPEST picks the lowest cost per
 *     experience point, BALANCED the cheapest among the recipes giving at least
 *     [BALANCE_FRACTION] of the best experience per craft, FASTEST the highest experience per
 *     craft. Without prices, you fall back on FASTEST; CHEAPEST and BALANCED also fall back on it
 *     when no candidate can be priced.
 *
 * ## How it works
 * Simulation level by level. For each missing level, the candidate recipes are those giving
 * experience at this level. The surplus of XP carried by the character is taken into account
 * BEFORE crafting, and the surplus of a level is carried over to the following ones.
 *
 * Progress is counted in **experience accumulated on the level** via [floorAt], not in levels
 * alone — thus a 99% is quite different from a 1%, and a surplus covering several levels in a row
 * is handled properly.
 *
 * If no recipe remains usable for a required level, the result is `STALLED` rather than `READY`.
 */
class BuildLevelingPlanUseCase {

    /** Builds the plan from level [currentLevel] to level [targetLevel]. */
    operator fun invoke(
        currentLevel: Int,
        currentExperienceIntoLevel: Long,
        targetLevel: Int,
        recipes: List<XpRecipe>,
        options: PlanOptions,
        prices: Map<Int, PricedIngredient>,
        experienceFloor: List<Long>,
        /**
         * Optional ingredient weights. Without them, no load limit is applied: an unknown weight
         * counts as zero and never blocks the plan.
         */
        weights: Map<Int, Int> = emptyMap(),
        /**
         * Carry capacity in load units. `null` (or not positive) = no trips. When provided, the
         * quantities are **sliced** into successive trips (see [PlanTrip]), so that no trip exceeds
         * the capacity. A single craft heavier than the whole capacity still goes alone into a trip.
         */
        podBudget: Int? = null,
        /**
         * Epoch-millisecond from which a price is considered fresh. A price observed before it — or
         * never dated — is stale: it is worth observing again, even if present.
         */
        staleBeforeEpochMilli: Long? = null,
        /** Limit of consumption per resource over the whole plan; `null` or not positive = unlimited. */
        maxPerResource: Int? = null,
    ): LevelingPlan {
        // the progress table is defined up to `maxLevel`: it is impossible to climb beyond.
        val maxLevel = experienceFloor.size - 1
        // An empty experienceFloor makes maxLevel -1, and coerceIn then throws, so the table must
        // hold at least one entry.
        val startLevel = currentLevel.coerceIn(0, maxLevel)
        val goal = targetLevel.coerceAtMost(maxLevel)

        // A target above the table is capped first, so asking past the last level while already on
        // it also ends here.
        if (goal <= startLevel) {
            return emptyPlan(PlanStatus.TARGET_NOT_ABOVE_CURRENT)
        }
        if (recipes.isEmpty()) {
            return emptyPlan(PlanStatus.NOT_CRAFTABLE)
        }

        // per-resource limit (the supply constraint). Each resource consumed by the steps already
        // planned reduces what remains allowed for the rest of the plan; a crafted segment is then
        // sliced so as to stay below the limit.
        val cap = maxPerResource?.toLong()?.takeIf { it > 0 }
        val consumed = HashMap<Int, Long>()
        val overLimit = LinkedHashSet<Int>()

        val rawSteps = mutableListOf<RawStep>()
        var stalled = false

        // credit of experience already carried by the character into the current level.
        var surplus = currentExperienceIntoLevel

        for (level in startLevel until goal) {
            // Example: floors [0, 100, 250] with surplus 180. Level 0 gives gap -80, so the
            // surplus becomes 80. Level 1 then gives gap 150 - 80 = 70.
            var gap = floorAt(experienceFloor, level + 1) - floorAt(experienceFloor, level) - surplus
            if (gap <= 0L) {
                // the surplus already covers this level: nothing to craft, we deduct from it.
                surplus = -gap
                continue
            }
            // while the level is not closed, we craft: normally a single segment, possibly several
            // if the supply limit forces a change of recipe.
            while (gap > 0L) {
                val candidate = chooseRecipe(recipes, level, options, prices, consumed, cap)
                if (candidate == null) {
                    // every candidate is blocked by the exhausted limit: we take the best one
                    // ignoring the limit, craft what the level needs and flag the resources that
                    // go beyond the limit.
                    val fallback = chooseRecipe(recipes, level, options, prices, consumed = emptyMap(), maxPerResource = null)
                    if (fallback == null) {
                        stalled = true
                        break
                    }
                    // Example: gap 70 at 30 XP each -> 3 crafts, 90 XP, and the 20 above the gap
                    // is carried into the next level as surplus.
                    val crafts = ceilingDivide(gap, fallback.experienceEach)
                    // This must run before record(): record adds these crafts to `consumed`, and
                    // checking afterwards would count them twice.
                    markOver(overLimit, fallback.recipe, consumed, cap, crafts)
                    record(rawSteps, consumed, level, fallback, crafts)
                    surplus = crafts * fallback.experienceEach - gap
                    gap = 0
                    break
                }
                // how many complete crafts stay allowable before hitting a resource.
                val allowed = maxCraftsUnderCap(candidate.recipe, consumed, cap)
                val needed = ceilingDivide(gap, candidate.experienceEach)
                val crafts = minOf(needed, allowed)
                record(rawSteps, consumed, level, candidate, crafts)
                val gained = crafts * candidate.experienceEach
                if (crafts >= needed) {
                    surplus = gained - gap
                    gap = 0
                    break
                }
                // limit reached before the level closes: the rest of the gap is covered by another
                // recipe.
                gap -= gained
            }
            // Steps planned before the stall are kept, and the plan is returned with them but
            // marked STALLED.
            if (stalled) break
        }

        // Segments are merged for display, while ingredients, trips and captures are computed from
        // the unmerged steps.
        val segments = merge(rawSteps)
        val ingredients = aggregateIngredients(rawSteps, prices, options)

        val status = when {
            stalled -> PlanStatus.STALLED
            else -> PlanStatus.READY
        }

        val payloadXp = segments.sumOf { it.experienceTotal }
        val totalCrafts = segments.sumOf { it.crafts }
        // Null as soon as one ingredient has no usable total.
        val costPrice = totalKamas(ingredients, options)
        val resalePrice = totalResale(segments, prices)
        val trips = computeTrips(rawSteps, prices, weights, podBudget, options)
        val captureSuggestions = captureSuggestions(rawSteps, prices, staleBeforeEpochMilli)

        return LevelingPlan(
            status,
            segments,
            payloadXp,
            totalCrafts,
            costPrice,
            resalePrice,
            ingredients,
            trips,
            captureSuggestions,
            overLimit.toList(),
        )
    }

    // the highest number of complete crafts of a recipe that stays below the per-resource limit,
    // taking into account what the plan has already consumed. No limit -> unlimited.
    private fun maxCraftsUnderCap(
        recipe: XpRecipe,
        consumed: Map<Int, Long>,
        cap: Long?,
    ): Long {
        // Long.MAX_VALUE also comes out when no ingredient has a positive quantity. minOf with
        // `needed` then keeps `needed`.
        if (cap == null) return Long.MAX_VALUE
        var most = Long.MAX_VALUE
        for (ingredient in recipe.ingredients) {
            // Ingredients with zero or negative quantity never limit a recipe and are skipped to
            // avoid dividing by zero.
            if (ingredient.quantity <= 0) continue
            val left = cap - (consumed[ingredient.itemId] ?: 0L)
            most = minOf(most, if (left <= 0) 0L else left / ingredient.quantity)
        }
        return most
    }

    // points out the resources that this recipe pushes beyond the limit at `crafts` crafts.
    private fun markOver(
        marked: MutableSet<Int>,
        recipe: XpRecipe,
        consumed: Map<Int, Long>,
        cap: Long?,
        crafts: Long,
    ) {
        if (cap == null) return
        for (ingredient in recipe.ingredients) {
            if (ingredient.quantity <= 0) continue
            val used = (consumed[ingredient.itemId] ?: 0L) + ingredient.quantity * crafts
            if (used > cap) marked.add(ingredient.itemId)
        }
    }

    // adds crafts of a recipe in the plan, consumes its ingredients, counts them under the limit.
    private fun record(
        acc: MutableList<RawStep>,
        consumed: MutableMap<Int, Long>,
        level: Int,
        candidate: Candidate,
        crafts: Long,
    ) {
        acc.add(
            RawStep(
                levelFrom = level,
                levelReached = level + 1,
                recipe = candidate.recipe,
                crafts = crafts,
                experienceEach = candidate.experienceEach,
                costPrice = candidate.cost,
                priceQuality = candidate.quality,
            )
        )
        // Consumption is tallied even without a limit, but it is only ever read when a limit is
        // set.
        for (ingredient in candidate.recipe.ingredients) {
            consumed[ingredient.itemId] =
                (consumed[ingredient.itemId] ?: 0L) + ingredient.quantity * crafts
        }
    }

    // resale value of all the crafted items, with the locally known price. `null` as long as no
    // segment has a known price, partial otherwise.
    private fun totalResale(
        segments: List<PlanSegment>,
        prices: Map<Int, PricedIngredient>,
    ): Long? {
        var total = 0L
        var known = false
        for (segment in segments) {
            // The resale uses the price of the crafted item itself. Segments whose result is
            // unpriced are left out, so the total may be partial.
            val resale = prices[segment.resultId]?.unitPrice ?: continue
            total += resale * segment.crafts
            known = true
        }
        return if (known) total else null
    }

    // aggregates the ingredients of all the steps by summing their quantities, and values each one
    // when possible.
    private fun aggregateIngredients(
        acc: List<RawStep>,
        prices: Map<Int, PricedIngredient>,
        options: PlanOptions,
    ): List<PlanIngredient> {
        val quantities = LinkedHashMap<Int, Long>()
        for (step in acc) {
            for (ingredient in step.recipe.ingredients) {
                quantities[ingredient.itemId] =
                    (quantities[ingredient.itemId] ?: 0L) + ingredient.quantity * step.crafts.toLong()
            }
        }
        return toPlanIngredients(quantities, prices, options)
    }

    // values each ingredient when possible and sorts from the most demanded to the least. Only
    // the prices are affected — quantities are already decided.
    private fun toPlanIngredients(
        quantities: Map<Int, Long>,
        prices: Map<Int, PricedIngredient>,
        options: PlanOptions,
    ): List<PlanIngredient> {
        // Sorted by quantity, then itemId, so equal quantities come out in a stable order.
        return quantities
            .map { (itemId, quantity) ->
                val known = prices[itemId]
                // unit price shown as soon as known; total only if the options allow it.
                val total = when {
                    // The unit price is still reported below when prices are off. Only the total
                    // is withheld.
                    !options.usePrices || known == null -> null
                    known.unitPrice == null -> null
                    options.reliableOnly && !known.reliable -> null
                    // the total is priced against the observed lots.
                    else -> LotPricing.cheapestFor(quantity, known.lots, known.unitPrice)
                }
                PlanIngredient(
                    itemId,
                    quantity,
                    known?.unitPrice,
                    total,
                    known?.reliable ?: false,
                    known?.observedAtEpochMilli,
                )
            }
            .sortedWith(compareByDescending<PlanIngredient> { it.quantity }.thenBy { it.itemId })
    }

    /**
     * Slices the steps into successive trips when a carry capacity is provided.
     *
     * A continuous pass over the steps in order (and therefore over the levels): the crafts of a
     * same recipe can be **split** between two trips — that is exactly what the load constraint
     * imposes. A trip closes as soon as it reaches the capacity. No capacity — or nothing to
     * carry — → no trip.
     */
    private fun computeTrips(
        acc: List<RawStep>,
        prices: Map<Int, PricedIngredient>,
        weights: Map<Int, Int>,
        podBudget: Int?,
        options: PlanOptions,
    ): List<PlanTrip> {
        if (podBudget == null || podBudget <= 0 || acc.isEmpty()) return emptyList()
        val capacity = podBudget.toLong()

        val trips = mutableListOf<PlanTrip>()
        // accumulator of the trip in progress : crafts planned + accumulated load.
        var pending = mutableListOf<Pair<XpRecipe, Long>>()
        var load = 0L
        // These sentinels let the first added step set both bounds through minOf and maxOf.
        var tripLevelFrom = Int.MAX_VALUE
        var tripLevelTo = 0

        fun emit() {
            if (pending.isEmpty()) return
            trips.add(buildTrip(trips.size + 1, tripLevelFrom, tripLevelTo, pending, prices, weights, options))
            pending = mutableListOf()
            load = 0L
            tripLevelFrom = Int.MAX_VALUE
            tripLevelTo = 0
        }

        fun add(step: RawStep, crafts: Long, recipeLoad: Long) {
            pending.add(step.recipe to crafts)
            load += crafts * recipeLoad
            tripLevelFrom = minOf(tripLevelFrom, step.levelFrom)
            tripLevelTo = maxOf(tripLevelTo, step.levelReached)
        }

        for (step in acc) {
            val recipeLoad = perCraftWeight(step.recipe, weights)
            var remaining = step.crafts
            while (remaining > 0) {
                // how many crafts fit into the current trip.
                val free = if (recipeLoad <= 0L) remaining else (capacity - load) / recipeLoad
                if (free <= 0) {
                    // trip full — or a single craft too heavy for the empty capacity —:
                    // if the trip is empty, the craft goes in anyway so the plan progresses,
                    // then the trip closes.
                    if (pending.isEmpty()) {
                        // Without this, a craft heavier than the whole capacity would never be
                        // placed and the loop would not end.
                        add(step, 1L, recipeLoad)
                        remaining -= 1
                    }
                    // When the trip already holds crafts, it closes here and the same crafts are
                    // retried against an empty trip.
                    emit()
                    continue
                }
                val take = minOf(remaining, free)
                add(step, take, recipeLoad)
                remaining -= take
                // An exactly full trip closes at once, so the next crafts start a fresh one.
                if (load >= capacity) emit()
            }
        }
        emit()
        return trips
    }

    // builds the data of a trip from its planned crafts: consolidated recipes and ingredients.
    private fun buildTrip(
        index: Int,
        levelFrom: Int,
        levelTo: Int,
        entries: List<Pair<XpRecipe, Long>>,
        prices: Map<Int, PricedIngredient>,
        weights: Map<Int, Int>,
        options: PlanOptions,
    ): PlanTrip {
        val crafts = LinkedHashMap<Int, Long>()
        val ingredients = LinkedHashMap<Int, Long>()
        for ((recipe, quantity) in entries) {
            // Crafts are keyed by resultId, so two recipes producing the same item are summed into
            // one entry.
            crafts[recipe.resultId] = (crafts[recipe.resultId] ?: 0L) + quantity
            for (ingredient in recipe.ingredients) {
                ingredients[ingredient.itemId] =
                    (ingredients[ingredient.itemId] ?: 0L) + ingredient.quantity * quantity
            }
        }
        return PlanTrip(
            index,
            levelFrom,
            levelTo,
            crafts.map { TripCraft(it.key, it.value) },
            toPlanIngredients(ingredients, prices, options),
            entries.sumOf { (recipe, quantity) -> quantity * perCraftWeight(recipe, weights) },
        )
    }

    // weight of a single craft = sum of (ingredient quantity x its unit weight).
    private fun perCraftWeight(recipe: XpRecipe, weights: Map<Int, Int>): Long =
        recipe.ingredients.sumOf { ingredient -> ingredient.quantity.toLong() * (weights[ingredient.itemId] ?: 0) }

    // ===========================================================================================
    // strategy of choice of the recipe
    // ===========================================================================================

    private fun chooseRecipe(
        recipes: List<XpRecipe>,
        level: Int,
        options: PlanOptions,
        prices: Map<Int, PricedIngredient>,
        consumed: Map<Int, Long>,
        maxPerResource: Long?,
    ): Candidate? {
        val scored = recipes.mapNotNull { recipe ->
            val experience = CraftXpModel.experienceForCraft(recipe, level)
            // Recipes giving no experience at this level are never proposed, which also keeps
            // every experienceEach used as a divisor positive.
            if (experience <= 0L) return@mapNotNull null

            if (maxPerResource != null && maxCraftsUnderCap(recipe, consumed, maxPerResource) < 1L) {
                // not a single complete craft fits under the limit any more: we do not propose it.
                return@mapNotNull null
            }

            val (cost, quality) = costOf(recipe, options, prices)
            Candidate(recipe, experience, cost, quality)
        }
        if (scored.isEmpty()) return null

        // without prices in use, the comparison is only of experience: we drop the objective.
        val effective = if (options.usePrices) options.objective else PlanObjective.FASTEST
        return selectByObjective(scored, effective)
    }

    private fun selectByObjective(scored: List<Candidate>, objective: PlanObjective): Candidate {
        return when (objective) {
            PlanObjective.FASTEST ->
                scored.maxWith(byExperience)

            PlanObjective.CHEAPEST ->
                scored.filter { it.cost != null }.minWithOrNull(byValue)
                    ?: scored.maxWith(byExperience)

            PlanObjective.BALANCED -> {
                val bestXp = scored.maxOf { it.experienceEach }
                // Example: best 120 XP per craft -> floor 60.0. A 60-XP recipe still qualifies, a
                // 59-XP one does not.
                val floorXp = bestXp * BALANCE_FRACTION
                val nearBest = scored.filter { it.experienceEach >= floorXp }
                // If nothing near the best is priced, the fallback ranks all candidates by
                // experience. It picks the same recipe as the best one, which always sits in
                // nearBest.
                nearBest.filter { it.cost != null }.minWithOrNull(byValue)
                    ?: scored.maxWith(byExperience)
            }
        }
    }

    // ===========================================================================================
    // pricing
    // ===========================================================================================

    // cost of a craft at the local unit prices, provided they are usable and reliable enough
    // according to the options.
    private fun costOf(
        recipe: XpRecipe,
        options: PlanOptions,
        prices: Map<Int, PricedIngredient>,
    ): Pair<Long?, PriceQuality> {
        // Without prices every candidate scores as unpriced, and the objective is forced to
        // FASTEST in chooseRecipe.
        if (!options.usePrices) return null to PriceQuality.UNPRICED

        var total = 0L
        var quality: PriceQuality = PriceQuality.RELIABLE
        for (ingredient in recipe.ingredients) {
            val known = prices[ingredient.itemId]
            // no observed price for this ingredient: the craft cannot be valued honestly.
            val unit = known?.unitPrice ?: return null to PriceQuality.MISSING
            // the price is there but the options require more reliability than we have.
            if (options.reliableOnly && !known.reliable) return null to PriceQuality.MISSING
            // Example: 2 x 10 plus 1 x 35 -> 55 per craft. Any unreliable price in the sum
            // downgrades the quality to AVERAGE.
            total += unit * ingredient.quantity
            if (!known.reliable) quality = PriceQuality.AVERAGE
        }
        return total to quality
    }

    // ===========================================================================================
    // agglomeration
    // ===========================================================================================

    private fun merge(acc: List<RawStep>): List<PlanSegment> {
        val out = mutableListOf<PlanSegment>()
        for (step in acc) {
            val last = out.lastOrNull()
            // Only consecutive steps with the same resultId merge. Returning to a recipe after
            // another one starts a new segment.
            if (last != null && last.resultId == step.recipe.resultId) {
                val totalCrafts = last.crafts + step.crafts
                val totalXp = last.experienceTotal + step.crafts * step.experienceEach
                out[out.lastIndex] = last.copy(
                    last.levelFrom,
                    step.levelReached,
                    last.resultId,
                    totalCrafts,
                    // average experience per craft weighted by the number of crafts — truncated
                    // by the integer division.
                    totalXp / totalCrafts,
                    totalXp,
                    step.costPrice,
                    // cost per craft applied to all the merged crafts.
                    step.costPrice?.let { it * totalCrafts },
                )
            } else {
                // the recipe changes: new segment.
                out.add(
                    PlanSegment(
                        step.levelFrom,
                        step.levelReached,
                        step.recipe.resultId,
                        step.crafts,
                        step.experienceEach,
                        step.crafts * step.experienceEach,
                        step.costPrice,
                        step.costPrice?.let { it * step.crafts },
                        step.priceQuality,
                    )
                )
            }
        }
        return out
    }

    // ===========================================================================================
    // suggestions of capture (community watch)
    // ===========================================================================================

    /**
     * Resources worth observing again in game: used by the plan, and whose price is missing,
     * unreliable or too old ([PricedIngredient.reliable] and its date against
     * [staleBeforeEpochMilli]). Each one counts the crafts that use it; sorted from the most used
     * to the least, then by identifier.
     */
    private fun captureSuggestions(
        acc: List<RawStep>,
        prices: Map<Int, PricedIngredient>,
        staleBeforeEpochMilli: Long?,
    ): List<CaptureSuggestion> {
        val crafts = LinkedHashMap<Int, Long>()
        for (step in acc) {
            for (ingredient in step.recipe.ingredients) {
                if (worthCapturing(prices[ingredient.itemId], staleBeforeEpochMilli)) {
                    // Each step adds its number of crafts, not the quantity of the ingredient
                    // consumed.
                    crafts[ingredient.itemId] = (crafts[ingredient.itemId] ?: 0L) + step.crafts
                }
            }
        }
        return crafts
            .map { (itemId, touchedCrafts) -> CaptureSuggestion(itemId, touchedCrafts) }
            .sortedWith(compareByDescending<CaptureSuggestion> { it.crafts }.thenBy { it.itemId })
    }

    // no observed price OR unreliable price OR price predating the freshness threshold: the
    // capture adds something. A fresh and reliable price, otherwise, would be no-op.
    private fun worthCapturing(price: PricedIngredient?, staleBeforeEpochMilli: Long?): Boolean {
        if (price == null || !price.reliable) return true
        if (staleBeforeEpochMilli != null &&
            (price.observedAtEpochMilli ?: Long.MIN_VALUE) < staleBeforeEpochMilli
        ) return true // dated before the threshold — or never dated: the same thing, stale for good.
        return false
    }

    // ===========================================================================================
    // kamas
    // ===========================================================================================

    private fun totalKamas(
        ingredients: List<PlanIngredient>,
        options: PlanOptions,
    ): Long? {
        if (!options.usePrices || ingredients.isEmpty()) return null
        // at least one ingredient without a usable price contaminates the total: no average or
        // estimation invented, we refuse the figure.
        if (ingredients.any { it.totalPrice == null }) return null
        var total = 0L
        for (ingredient in ingredients) total += ingredient.totalPrice ?: 0L
        return total
    }

    private data class Candidate(
        val recipe: XpRecipe,
        /** Actually usable XP at this level. */
        val experienceEach: Long,
        val cost: Long?,
        val quality: PriceQuality,
    )

    private data class RawStep(
        val levelFrom: Int,
        val levelReached: Int,
        val recipe: XpRecipe,
        val crafts: Long,
        val experienceEach: Long,
        val costPrice: Long?,
        val priceQuality: PriceQuality,
    )

    private fun emptyPlan(status: PlanStatus): LevelingPlan {
        return LevelingPlan(
            status,
            emptyList(),
            0L,
            0L,
            null,
            null,
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }

    /** Cumulative experience at [level], clamped to the bounds of the table. */
    private fun floorAt(experienceFloor: List<Long>, level: Int): Long {
        // The level loop only reaches goal, which is at most maxLevel, so the clamp is a bound
        // guard.
        return experienceFloor[level.coerceIn(0, experienceFloor.size - 1)]
    }

    /** Number of crafts (at least one) whose experience covers the missing XP. */
    private fun ceilingDivide(gap: Long, each: Long): Long =
        ((gap + each - 1L) / each).coerceAtLeast(1L)

    private companion object {
        /**
         * Fraction of the best XP/craft reachable below which a candidate is considered to "sacrifice"
         * too much experience to earn the cost (BALANCED objective). Set at half, kept as a single
         * named constant.
         */
        const val BALANCE_FRACTION = 0.5

        // maxWith picks the highest XP. On a tie it prefers the lower cost, with an unpriced
        // candidate ranked as the dearest, and then the lower resultId.
        val byExperience: Comparator<Candidate> =
            compareBy<Candidate> { it.experienceEach }
                .thenByDescending { it.cost ?: Long.MAX_VALUE }
                .thenByDescending { it.recipe.resultId }

        // Used only on candidates filtered to a non-null cost. experienceEach is always positive
        // here, because zero-XP recipes are dropped before scoring. minWith takes the lowest cost
        // per XP, then the most XP, then the lowest resultId.
        val byValue: Comparator<Candidate> =
            compareBy<Candidate> { it.cost!! / it.experienceEach.toDouble() }
                // tie-break after the price: the recipe which gives the most experience is preferred.
                .thenByDescending { it.experienceEach }
                .thenBy { it.recipe.resultId }
    }
}
