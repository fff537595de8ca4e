package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest

/**
 * Stage 1 of the pipeline: candidate filtering, condition compilation and
 * the integer-coefficient normalization.
 */
internal object CpSatProblemNormalizer {

    /**
     * Stage 1, part 1: drop the excluded items that are not pinned and any item
     * that can never be worn, and reduce the survivors' conditions.
     */
    fun candidatesOf(
        request: OptimizationRequest,
        items: List<EquipmentItem>,
    ): List<Candidate> {
        // A pinned item overrides its exclusion, so excluding a pinned id has no effect.
        val keptPinnedItemIds = request.pinnedItemIds.values.toSet()
        return items
            .asSequence()
            .filterNot { item ->
                item.id in request.excludedItemIds &&
                        !(item.id in keptPinnedItemIds)
            }
            .mapNotNull { item ->
                val compiled =
                    ConditionCompiler.compile(
                        condition = item.condition,
                        level = request.level,
                        characterClass = request.characterClass,
                        assumeExternal = request.assumeExternalSatisfied,
                    )
                // Unwearable items are dropped even when pinned, so a pin is no guarantee that its
                // item survives.
                if (!compiled.isWearable) {
                    null
                } else {
                    Candidate(
                        item = item,
                        condition = compiled.condition,
                        usesAssumption = compiled.usesAssumption,
                    )
                }
            }
            .toList()
    }

    /**
     * Drops the unpinned candidates of every slot whose pinned positions already
     * fill the slot's capacity.
     */
    fun searchableCandidatesOf(
        request: OptimizationRequest,
        candidates: List<Candidate>,
    ): List<Candidate> {
        // With no pins, no slot can be saturated and the same list is returned.
        if (request.pinnedItemIds.isEmpty()) return candidates
        val protectedPins = request.pinnedItemIds.values.toSet()
        // A slot counts as saturated once its pins reach its capacity. With capacity 2, two pinned
        // positions make it saturated; one does not.
        val exactSlots =
            request.pinnedItemIds.keys
                .groupingBy { position -> position.slot }
                .eachCount()
                .filter { (slot, count) -> count >= slot.capacity }
                .keys
        // Pinned items stay even in saturated slots; only the other candidates of those slots are
        // removed.
        return candidates.filterNot { candidate ->
            candidate.item.slot in exactSlots &&
                candidate.item.id !in protectedPins
        }
    }

    /**
     * Stage 1, part 2: reduce a request to the integer arithmetic the model is
     * built from, with copies of the candidates, sets and templates.
     */
    fun normalize(
        request: OptimizationRequest,
        catalogueItemCount: Int,
        candidates: List<Candidate>,
        sets: Map<Int, EquipmentSet>,
        templates: Map<Int, EffectTemplate>,
    ): NormalizedOptimizationProblem = NormalizedOptimizationProblem(
        request = request,
        catalogueItemCount = catalogueItemCount,
        candidates = candidates.toList(),
        sets = sets.toMap(),
        templates = templates.toMap(),
        naturals =
            CpSatAssembly.naturalsOf(
                candidates = candidates,
                templates = templates,
            ),
    )
}
