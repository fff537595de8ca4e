/*
 * Summarizes one NormalizedOptimizationProblem into a CpSatInstanceFeatures record of counts plus
 * a set of string tags, without solving anything. extract drives the work. It folds each
 * searchable candidate's compiled condition into a ConditionProfile, then builds an item
 * dependency graph from those profiles and counts the graph's cyclic strongly connected
 * components. It also estimates how tight each requested minimum is against an optimistic
 * independent upper bound, and counts forge and transcendence options per candidate and per board
 * slot. The helpers are pure functions of the problem and touch no shared mutable state, so they
 * need no particular call order.
 */
package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.build.DerivedCharacteristic
import fr.selsalin.dostuff.domain.model.build.ForgeWeights
import fr.selsalin.dostuff.domain.model.build.ForgeableTypes
import fr.selsalin.dostuff.domain.model.build.GameRules
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.domain.model.optimize.AllocationMode
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy

/**
 * Extracts stable problem facts and structural tags from one normalized input.
 */
object CpSatInstanceFeatureExtractor {
    // Characteristics that cannot be forged onto an item already carrying them naturally.
    private val NO_SECOND_NATURAL_EXOTIC = setOf(1, 23)
    /**
     * Stat ids whose positive forge headroom on each forgeable candidate is summed into
     * potentialCharacterExoticOpportunityCount. Two of them are also in NO_SECOND_NATURAL_EXOTIC,
     * so overBound reports zero headroom for those on any item that already has a positive natural
     * value.
     */
    private val EXOTIC_STATS = setOf(1, 23, 19)

    /**
     * Every feature except candidateItemCount reads problem.searchableCandidates;
     * candidateItemCount reads problem.candidates. The result depends only on the problem, so
     * repeated calls give equal features.
     */
    fun extract(problem: NormalizedOptimizationProblem): CpSatInstanceFeatures {
        val request = problem.request
        val candidates = problem.searchableCandidates
        // Pairs each conditioned candidate's item id with the profile of its condition. Candidates
        // whose condition is null are dropped, so profiles.size is the number of conditional
        // items.
        val profiles = candidates.mapNotNull { candidate ->
            candidate.condition?.let { candidate.item.id to profileOf(it) }
        }
        // Folding from the all-zero default profile sums the counters and unions the id sets
        // across items, while maximumDepth keeps the deepest single tree rather than a sum.
        val conditions = profiles.fold(ConditionProfile()) { left, pair -> left + pair.second }
        val graph = dependencyGraphOf(profiles, candidates, problem)
        val cyclic = cyclicComponentsOf(graph)
        val relevant = requestRelevantStats(problem)
        val forgeable = candidates.filter { it.item.typeId in ForgeableTypes }
        // Weighted stats on which at least one forgeable candidate still has positive headroom
        // according to overBound. naturals.getValue throws when a candidate's item id has no entry
        // in problem.naturals, so every searchable candidate needs one.
        val exoticStats = ForgeWeights.perPoint.keys.filter { stat ->
            forgeable.any { candidate -> overBound(stat, problem.naturals.getValue(candidate.item.id)) > 0 }
        }.toSet()
        // Each forgeable candidate counts once, or twice for a ring outside any set, as decided by
        // copiesAllowed.
        val exemplars = forgeable.sumOf { copiesAllowed(it) }
        // Forge options counted per copy: a duplicable ring with headroom on 3 weighted stats adds
        // 2 × 3 = 6 lines.
        val candidateLines = forgeable.sumOf { candidate ->
            copiesAllowed(candidate) * ForgeWeights.perPoint.keys.count { stat ->
                overBound(stat, problem.naturals.getValue(candidate.item.id)) > 0
            }
        }
        val bySlot = candidates.groupBy { it.item.slot }
        // Sums the capacity of every slot that has at least one forgeable candidate, once per slot
        // however many candidates it holds.
        val forgeablePositions = bySlot.filterValues { slotCandidates ->
            slotCandidates.any { it.item.typeId in ForgeableTypes }
        }.keys.sumOf { it.capacity }
        // Board view of forge lines: a slot adds its capacity times the number of weighted stats
        // on which any of its forgeable candidates has headroom. A slot of capacity 2 whose
        // candidates together cover 5 stats adds 10, regardless of how many candidates it has.
        val boardLines = bySlot.entries.sumOf { (slot, slotCandidates) ->
            if (slotCandidates.none { it.item.typeId in ForgeableTypes }) return@sumOf 0
            slot.capacity * ForgeWeights.perPoint.keys.count { stat ->
                slotCandidates.any { candidate ->
                    candidate.item.typeId in ForgeableTypes &&
                        overBound(stat, problem.naturals.getValue(candidate.item.id)) > 0
                }
            }
        }
        // Only runes whose characteristic TranscendenceRelevance reports as relevant are counted
        // below.
        val transcendenceStats = TranscendenceRelevance.statisticsOf(request, candidates)
        val transcendenceRunes = TranscendenceRunes.all.filter { rune ->
            rune.characteristicId in transcendenceStats
        }
        // Counts rune placements per candidate copy. Each check receives the candidate's natural
        // value for the rune's characteristic (0 when absent) and the item level.
        val candidateRuneOptions = forgeable.sumOf { candidate ->
            copiesAllowed(candidate) * transcendenceRunes.count { rune ->
                TranscendenceRunes.isPlaceableOn(
                    rune = rune,
                    naturalValue = problem.naturals.getValue(candidate.item.id)[rune.characteristicId] ?: 0,
                    itemLevel = candidate.item.level,
                )
            }
        }
        // Mirrors boardLines for runes: capacity times the runes placeable on at least one
        // forgeable candidate of the slot. Slots without forgeable candidates add 0 because the
        // inner test fails for all of them.
        val boardRuneOptions = bySlot.entries.sumOf { (slot, slotCandidates) ->
            slot.capacity * transcendenceRunes.count { rune ->
                slotCandidates.any { candidate ->
                    candidate.item.typeId in ForgeableTypes &&
                        TranscendenceRunes.isPlaceableOn(
                            rune = rune,
                            naturalValue = problem.naturals.getValue(candidate.item.id)[rune.characteristicId] ?: 0,
                            itemLevel = candidate.item.level,
                        )
                }
            }
        }
        // One permille value per minimum, in the iteration order of request.minimums; see
        // tightnessPermille.
        val minimumTightness: List<Int> = request.minimums.map { (stat, minimum) ->
            tightnessPermille(problem, stat, minimum)
        }
        // A set is kept only when at least two searchable candidates carry its id. Only these kept
        // sets feed relevantSetCount, the bonus counts and the set tags.
        val concurrentSets = problem.sets.values.filter { definition ->
            candidates.count { it.item.setId == definition.id } >= 2
        }
        // Conditions whose stat atoms can be influenced by forging.
        val forgeCoupledConditions = profiles.count { (_, profile) ->
            request.forge.isEnabled && profile.statIds.any { ForgeWeights.perPoint.containsKey(it) }
        }
        // Has a key for every EquipmentSlot entry, including slots with no candidates, so the
        // later getValue by slot name finds an entry.
        val slotCounts = EquipmentSlot.entries.associate { slot ->
            slot.name to candidates.count { it.item.slot == slot }
        }
        return CpSatInstanceFeatures(
            catalogueItemCount = problem.catalogueItemCount,
            candidateItemCount = problem.candidates.size,
            searchableCandidateItemCount = candidates.size,
            slotCandidateCounts = slotCounts,
            saturatedPinnedSlotCount = saturatedPinnedSlots(problem),
            pinnedItemCount = request.pinnedItemIds.size,
            forbiddenItemCount = request.excludedItemIds.size,
            pinnedForbiddenOverlapCount = request.pinnedItemIds.values.count(
                request.excludedItemIds::contains,
            ),
            objectiveType = request.strategy.name,
            objectiveLineCount = request.objective.size,
            objectiveStatCount = request.objective.map { it.characteristicId }.distinct().size,
            derivedObjectiveStatCount = request.objective.count { line ->
                DerivedCharacteristic.entries.any {
                    it.characteristicId == line.characteristicId
                }
            },
            lexicographicLevelCount = if (request.strategy == ObjectiveStrategy.LEXICOGRAPHIC) {
                request.objective.size
            } else {
                1
            },
            minimumConstraintCount = request.minimums.size,
            estimatedTightMinimumCount = minimumTightness.count { it >= 800 },
            estimatedNearInfeasibleMinimumCount = minimumTightness.count { it >= 950 },
            maximumEstimatedMinimumTightnessPermille = minimumTightness.maxOrNull() ?: 0,
            substitutionCount = request.substitutions.size,
            allocationOptimized = request.allocationMode == AllocationMode.OPTIMIZED,
            conditionalItemCount = profiles.size,
            conditionalItemRatioPermille = ratioPermille(
                profiles.size,
                candidates.size,
            ),
            conditionNodeCount = conditions.nodeCount,
            conditionAtomCount = conditions.atomCount,
            conditionAndNodeCount = conditions.andCount,
            conditionOrNodeCount = conditions.orCount,
            conditionStatAtomCount = conditions.statCount,
            conditionSetLinkAtomCount = conditions.setLinkCount,
            conditionNotWearingAtomCount = conditions.atomCount - conditions.statCount -
                conditions.setLinkCount - conditions.onlySetCount,
            conditionOnlySetAtomCount = conditions.onlySetCount,
            conditionMaximumDepth = profiles.maxOfOrNull { it.second.maximumDepth } ?: 0,
            conditionDependencyEdgeCount = graph.values.sumOf { it.size },
            conditionCycleCount = cyclic,
            fmCoupledConditionItemCount = forgeCoupledConditions,
            setCount = problem.sets.size,
            relevantSetCount = concurrentSets.size,
            setCandidateItemCount = candidates.count { it.item.setId != null },
            setBonusRungCount = concurrentSets.sumOf { it.bonuses.size },
            setBonusEffectCount = concurrentSets.sumOf { definition ->
                definition.bonuses.values.sumOf { tier -> tier.size }
            },
            dofusSlotCandidateCount = slotCounts.getValue("DOFUS"),
            prysmaraditeCandidateCount = candidates.count { it.item.typeName == "Prysmaradite" },
            duplicableRingCandidateCount = candidates.count { copiesAllowed(it) == 2 },
            forgeEnabled = request.forge.isEnabled,
            forgeTieBreak = request.forge.tieBreak.name,
            forgeableCandidateItemCount = forgeable.size,
            forgeableBoardPositionCount = forgeablePositions,
            potentialForgeStatCount = exoticStats.size,
            requestRelevantForgeStatCount = relevant.count(exoticStats::contains),
            potentialCandidateExemplarCount = exemplars,
            potentialCandidateFmLineCount = candidateLines,
            potentialBoardFmLineCount = boardLines,
            potentialCharacterExoticOpportunityCount = forgeable.sumOf { candidate ->
                EXOTIC_STATS.count { stat ->
                    overBound(stat, problem.naturals.getValue(candidate.item.id)) > 0
                }
            },
            transcendenceEnabled = request.transcendence.isEnabled,
            transcendenceRelevantStatCount = transcendenceStats.size,
            potentialCandidateTranscendenceOptionCount = candidateRuneOptions,
            potentialBoardTranscendenceOptionCount = boardRuneOptions,
            structuralTags = structuralTags(
                problem = problem,
                conditions = conditions,
                minimumTightness = minimumTightness,
                usefulForgeLines = candidateLines,
                concurrentSets = concurrentSets.size,
                cyclicComponents = cyclic,
            ),
        )
    }

    /**
     * Only rings with no setId may be taken twice; everything else once. The same rule weights
     * forge and rune option counts and duplicates ring values in estimatedIndependentMaximum.
     */
    private fun copiesAllowed(candidate: Candidate): Int =
        if (candidate.item.slot == EquipmentSlot.RING && candidate.item.setId == null) 2 else 1

    /**
     * Forge headroom of one stat on one item: the points affordable under the fixed 10_100 budget
     * minus the item's natural value, floored at 0. Stats without an affordable-point entry give
     * 0. Example: 40 affordable with natural 15 gives 25, and natural 50 gives 0.
     */
    private fun overBound(
        stat: Int,
        naturals: Map<Int, Int>,
    ): Int {
        val affordable = ForgeWeights.affordablePoints(stat, 10_100) ?: return 0
        val natural = naturals[stat] ?: 0
        // For these stats any positive natural value removes all headroom, even when the natural
        // is below the affordable amount.
        if (stat in NO_SECOND_NATURAL_EXOTIC && natural > 0) return 0
        return minOf(affordable, (affordable - natural).coerceAtLeast(0))
    }

    /**
     * Collects the stats the request reads: objective stats, minimum keys and substitution
     * sources, each expanded to the stats feeding it. Used only to count which stats in
     * exoticStats matter to the request.
     */
    private fun requestRelevantStats(problem: NormalizedOptimizationProblem): Set<Int> {
        val result = mutableSetOf<Int>()
        result += problem.request.objective.map { it.characteristicId }
        result += problem.request.minimums.keys
        problem.request.substitutions.forEach { result += it.sourceCharacteristicId }
        // Iterates a snapshot because the loop adds to result. Stats added here are not expanded
        // again, so expansion goes only one level deep.
        result.toList().forEach { stat ->
            DerivedCharacteristic.entries
                .firstOrNull { it.characteristicId == stat }
                ?.let { result += it.source.characteristicId }
            when (stat) {
                0 -> result += PrimaryCharacteristic.VITALITY.characteristicId
                40 -> result += PrimaryCharacteristic.STRENGTH.characteristicId
                44 ->
                    result += CharacteristicIds.initiativeSources.map { it.characteristicId }
                in CharacteristicIds.elementalDamage -> result += 16
            }
        }
        return result
    }

    /**
     * Walks a condition tree recursively, with the root at depth 1. Every node counts itself, and
     * All and Any also add their children's profiles. Example: All(Stat a, Any(Stat b, NotWearing
     * x)) gives 5 nodes, 3 atoms, 1 and, 1 or, 2 stat atoms, statIds {a, b}, notWearingIds {x} and
     * depth 3.
     */
    private fun profileOf(condition: CompiledCondition, depth: Int = 1): ConditionProfile =
        when (condition) {
            is CompiledCondition.All -> condition.children.fold(
                ConditionProfile(
                    nodeCount = 1,
                    andCount = 1,
                    maximumDepth = depth,
                ),
            ) { left, child -> left + profileOf(child, depth + 1) }

            is CompiledCondition.Any -> condition.children.fold(
                ConditionProfile(
                    nodeCount = 1,
                    orCount = 1,
                    maximumDepth = depth,
                ),
            ) { left, child -> left + profileOf(child, depth + 1) }

            is CompiledCondition.Stat -> ConditionProfile(
                nodeCount = 1,
                atomCount = 1,
                statCount = 1,
                statIds = setOf(condition.characteristicId),
                maximumDepth = depth,
            )

            is CompiledCondition.SetLinkCap -> ConditionProfile(
                nodeCount = 1,
                atomCount = 1,
                setLinkCount = 1,
                maximumDepth = depth,
            )

            is CompiledCondition.NotWearing -> ConditionProfile(
                nodeCount = 1,
                atomCount = 1,
                notWearingIds = setOf(condition.itemId),
                maximumDepth = depth,
            )

            is CompiledCondition.OnlySet -> ConditionProfile(
                nodeCount = 1,
                atomCount = 1,
                onlySetCount = 1,
                maximumDepth = depth,
            )
        }

    /**
     * Edges point from each conditioned item to the conditioned items its condition depends on.
     * These are items it must not wear, and items able to supply a stat it tests, either through a
     * nonzero natural value or, with forge on, through positive headroom on a forgeable type.
     * Unconditioned items never appear as nodes or targets.
     */
    private fun dependencyGraphOf(
        profiles: List<Pair<Int, ConditionProfile>>,
        candidates: List<Candidate>,
        problem: NormalizedOptimizationProblem,
    ): Map<Int, Set<Int>> {
        val conditioned = profiles.map { it.first }.toSet()
        // Providers are computed once per distinct tested stat across all profiles. A negative
        // natural value also counts as providing the stat.
        val providers = profiles.flatMap { it.second.statIds }.distinct().associateWith { stat ->
            candidates.asSequence()
                .filter { candidate ->
                    candidate.item.id in conditioned &&
                        ((problem.naturals.getValue(candidate.item.id)[stat] ?: 0) != 0 ||
                            (
                                problem.request.forge.isEnabled &&
                                    candidate.item.typeId in ForgeableTypes &&
                                    overBound(stat, problem.naturals.getValue(candidate.item.id)) > 0
                            ))
                }
                .map { it.item.id }
                .toSet()
        }
        return profiles.associate { (itemId, profile) ->
            itemId to buildSet {
                // Not-wearing ids of unconditioned items are dropped, so every edge targets a
                // graph key.
                addAll(profile.notWearingIds.filter(conditioned::contains))
                // An item that can supply a stat its own condition tests gets a self-edge, and
                // cyclicComponentsOf counts that as a cycle.
                profile.statIds.forEach { stat -> addAll(providers[stat].orEmpty()) }
            }
        }
    }

    /**
     * Runs Tarjan's strongly connected components search and counts components that contain a
     * cycle: those with more than one member, or a single node with an edge to itself. Example:
     * edges 1→2, 2→1, 3→3 and 4→1 give components {1,2}, {3} and {4}, and a count of 2.
     */
    private fun cyclicComponentsOf(graph: Map<Int, Set<Int>>): Int {
        var index = 0
        val indices = LinkedHashMap<Int, Int>()
        val lowLinks = LinkedHashMap<Int, Int>()
        val stack = ArrayDeque<Int>()
        val onStack = LinkedHashSet<Int>()
        var cyclic = 0

        fun connect(node: Int) {
            indices[node] = index
            lowLinks[node] = index
            index++
            stack.addLast(node)
            onStack += node
            for (next in graph[node].orEmpty()) {
                // Targets that are not graph keys are skipped, so they are never visited.
                if (next !in graph) continue
                when {
                    next !in indices -> {
                        connect(next)
                        // After recursing, the node inherits the smallest index reachable through
                        // that child.
                        lowLinks[node] = minOf(lowLinks.getValue(node), lowLinks.getValue(next))
                    }
                    // A target still on the stack belongs to the current component, so its index
                    // can lower this node's lowLink.
                    next in onStack -> lowLinks[node] =
                        minOf(lowLinks.getValue(node), indices.getValue(next))
                }
            }
            // Only a component's root, whose lowLink still equals its own index, pops the
            // component.
            if (lowLinks.getValue(node) != indices.getValue(node)) return

            val component = mutableListOf<Int>()
            // Pops members down to and including the root, which clears them from onStack before
            // later searches.
            do {
                val member = stack.removeLast()
                onStack -= member
                component += member
            } while (member != node)
            if (component.size > 1 || node in graph[node].orEmpty()) cyclic++
        }

        // Starts a search from every unvisited key so disconnected parts of the graph are also
        // covered.
        graph.keys.forEach { if (it !in indices) connect(it) }
        return cyclic
    }

    /**
     * Ratio of the requested minimum to the estimated reachable maximum, in thousandths, capped at
     * 10_000. Non-positive minimums give 0. The maximum is raised to at least 1 so the division
     * never hits zero, and Long arithmetic keeps minimum × 1000 from overflowing Int. Example: a
     * minimum of 300 against 250 gives 1200.
     */
    private fun tightnessPermille(
        problem: NormalizedOptimizationProblem,
        stat: Int,
        minimum: Int,
    ): Int {
        if (minimum <= 0) return 0
        val maximum = estimatedIndependentMaximum(problem, stat).coerceAtLeast(1)
        return (minimum.toLong() * 1_000L / maximum).coerceAtMost(10_000).toInt()
    }

    /**
     * Optimistic upper bound that adds direct gear, the best set tiers, forge headroom, a base
     * value and a derived share, each computed without regard to the others or to conditions.
     */
    private fun estimatedIndependentMaximum(
        problem: NormalizedOptimizationProblem,
        stat: Int,
    ): Int {
        val candidates = problem.searchableCandidates
        // For each slot, takes the largest per-copy values up to the slot's capacity, with
        // duplicable rings listed twice. Negative values are floored to 0 only after sorting.
        // Example: capacity 2 with values 30, 20 and 10 gives 50.
        val directGear = EquipmentSlot.entries.sumOf { slot ->
            candidates.filter { it.item.slot == slot }
                .flatMap { candidate ->
                    List(copiesAllowed(candidate)) { problem.naturals.getValue(candidate.item.id) }
                }
                .map { it[stat] ?: 0 }
                .sortedDescending()
                .take(slot.capacity)
                .sumOf { it.coerceAtLeast(0) }
        }
        // Each set contributes only its best tier, the one whose effects mapping to this stat sum
        // highest; a set with no tiers adds 0.
        val setGear = problem.sets.values.sumOf { definition ->
            definition.bonuses.values.maxOfOrNull { effects ->
                effects.sumOf { effect ->
                    if (ItemNaturals.characteristicOf(effect, problem.templates) != stat) {
                        0
                    } else {
                        effect.bestValue.coerceAtLeast(0)
                    }
                }
            } ?: 0
        }
        // With forge on, each slot holding at least one forgeable candidate adds its capacity
        // times the stat's affordable points. Stats without an entry add 0.
        val forgeGear = if (problem.request.forge.isEnabled) {
            val perCopy = ForgeWeights.affordablePoints(stat, 10_100) ?: 0
            problem.searchableCandidates.map { it.item.slot }.distinct().sumOf { slot ->
                if (candidates.any { it.item.slot == slot && it.item.typeId in ForgeableTypes }) {
                    slot.capacity * perCopy
                } else {
                    0
                }
            }
        } else {
            0
        }
        val substitutionBase = baseEstimate(problem, stat)
        // For a derived stat, estimates the source stat's maximum recursively and divides by
        // sourcePerPoint with integer division; for example, 450 over 100 gives 4.
        val derivedBase = DerivedCharacteristic.entries.firstOrNull {
            it.characteristicId == stat
        }?.let { definition ->
            estimatedIndependentMaximum(problem, definition.source.characteristicId) /
                definition.sourcePerPoint
        } ?: 0
        return directGear + setGear + forgeGear + substitutionBase + derivedBase
    }

    /**
     * Estimates the value a stat has before gear. For a primary characteristic it adds scrolled
     * points clamped to 0..100 to the allocated points. Allocated points are the value affordable
     * with all level points in optimized mode, or else the request's fixed allocation floored at
     * 0. Other ids use level formulas or fixed constants, and 0 when unlisted.
     */
    private fun baseEstimate(problem: NormalizedOptimizationProblem, stat: Int): Int {
        val request = problem.request
        return when (val primary = PrimaryCharacteristic.byId[stat]) {
            null -> when (stat) {
                0 -> GameRules.lifeFromLevel(request.level)
                1 -> GameRules.actionPointsAt(request.level)
                23 -> 3
                26 -> 1
                40 -> 1000
                48 -> 100
                else -> 0
            }
            else -> {
                val scrolled = request.scrolled[primary]?.coerceIn(0, 100) ?: 0
                val allocated = if (request.allocationMode == AllocationMode.OPTIMIZED) {
                    primary.valueAffordableWith(GameRules.pointsAwardedAt(request.level))
                } else {
                    (request.allocated[primary] ?: 0).coerceAtLeast(0)
                }
                scrolled + allocated
            }
        }
    }

    /**
     * Groups pinned keys by their slot and counts slots whose pinned entries reach capacity. For
     * example, a slot of capacity 2 with two pinned entries counts as saturated.
     */
    private fun saturatedPinnedSlots(problem: NormalizedOptimizationProblem): Int =
        problem.request.pinnedItemIds.keys.groupingBy { it.slot }.eachCount()
            .count { (slot, count) -> count >= slot.capacity }

    /**
     * Each call adds exactly one tag from each of the pairs FM_ON/FM_OFF,
     * TRANSCENDENCE_ON/TRANSCENDENCE_OFF, LEXICOGRAPHIC/WEIGHTED and MONOSTAT/MULTISTAT. The other
     * tags depend on thresholds: FM_HEAVY needs 10_000 candidate forge lines, the minimum tags
     * need 800 or 950 permille, and CONDITIONS_HEAVY needs a 200 permille share of conditioned
     * candidates.
     */
    private fun structuralTags(
        problem: NormalizedOptimizationProblem,
        conditions: ConditionProfile,
        minimumTightness: List<Int>,
        usefulForgeLines: Int,
        concurrentSets: Int,
        cyclicComponents: Int,
    ): Set<String> {
        val request = problem.request
        return buildSet {
            add(if (request.forge.isEnabled) "FM_ON" else "FM_OFF")
            if (request.forge.isEnabled) add("FM_${request.forge.tieBreak.name}")
            if (request.forge.isEnabled && usefulForgeLines >= 10_000) add("FM_HEAVY")
            add(if (request.transcendence.isEnabled) "TRANSCENDENCE_ON" else "TRANSCENDENCE_OFF")
            if (request.transcendence.isEnabled && request.forge.isEnabled) {
                add("TRANSCENDENCE_WITH_FORGE")
            }
            if (
                request.transcendence.isEnabled &&
                conditions.statCount > 0
            ) add("TRANSCENDENCE_CONDITIONS")
            add(
                if (request.strategy == ObjectiveStrategy.LEXICOGRAPHIC) {
                    "LEXICOGRAPHIC"
                } else {
                    "WEIGHTED"
                },
            )
            // MONOSTAT only when there is exactly one objective line; an empty objective is tagged
            // MULTISTAT.
            add(if (request.objective.size == 1) "MONOSTAT" else "MULTISTAT")
            if (request.substitutions.isNotEmpty()) add("SUBSTITUTIONS")
            if (request.minimums.isNotEmpty()) add("MINIMUMS")
            if (minimumTightness.any { it >= 800 }) add("MINIMUMS_TIGHT")
            if (minimumTightness.any { it >= 950 }) add("NEAR_INFEASIBLE_ESTIMATE")
            if (conditions.atomCount > 0) add("CONDITIONS")
            // Recounts conditioned candidates from the problem, giving the same number as
            // profiles.size in extract.
            val conditionedCandidates = problem.searchableCandidates.count {
                it.condition != null
            }
            // For example, 3 conditioned candidates out of 12 gives 250 permille, so the instance
            // is tagged CONDITIONS_HEAVY.
            if (
                ratioPermille(conditionedCandidates, problem.searchableCandidates.size) >= 200
            ) {
                add("CONDITIONS_HEAVY")
            }
            if (conditions.orCount > 0) add("CONDITION_DISJUNCTIONS")
            if (cyclicComponents > 0) add("CONDITIONS_CYCLIC")
            if (concurrentSets > 0) add("SET_BONUS")
            if (concurrentSets >= 2) add("SETS_CONCURRENT")
            if (request.pinnedItemIds.isNotEmpty()) add("PINNED")
            if (request.excludedItemIds.isNotEmpty()) add("FORBIDDEN")
            if (request.allocationMode == AllocationMode.OPTIMIZED) {
                add("ALLOCATION_OPTIMIZED")
            }
            if (
                request.objective.any { line ->
                    DerivedCharacteristic.entries.any {
                        it.characteristicId == line.characteristicId
                    }
                }
            ) add("DERIVED_OBJECTIVE")
        }
    }

    /**
     * Integer permille with truncation, and 0 when the denominator is 0; for example, 1 of 3 gives
     * 333.
     */
    private fun ratioPermille(numerator: Int, denominator: Int): Int =
        if (denominator == 0) 0 else numerator * 1_000 / denominator

    /**
     * Aggregated shape of one or more condition trees. All defaults are zero or empty, so a fresh
     * instance acts as the identity for plus.
     */
    private data class ConditionProfile(
        val nodeCount: Int = 0,
        val atomCount: Int = 0,
        val andCount: Int = 0,
        val orCount: Int = 0,
        val statCount: Int = 0,
        val setLinkCount: Int = 0,
        val onlySetCount: Int = 0,
        val statIds: Set<Int> = emptySet(),
        val notWearingIds: Set<Int> = emptySet(),
        val maximumDepth: Int = 0,
    ) {
        /**
         * Sums the counters, unions the id sets and keeps the larger depth. Folding order
         * therefore never changes the totals.
         */
        operator fun plus(other: ConditionProfile): ConditionProfile =
            ConditionProfile(
                nodeCount = nodeCount + other.nodeCount,
                atomCount = atomCount + other.atomCount,
                andCount = andCount + other.andCount,
                orCount = orCount + other.orCount,
                statCount = statCount + other.statCount,
                setLinkCount = setLinkCount + other.setLinkCount,
                onlySetCount = onlySetCount + other.onlySetCount,
                statIds = statIds + other.statIds,
                notWearingIds = notWearingIds + other.notWearingIds,
                maximumDepth = maxOf(maximumDepth, other.maximumDepth),
            )
    }
}
