/*
 * Bundles a request with its candidates, equipment sets, effect templates and natural values. It
 * checks them on construction and passes them, with a chosen formulation, to CpSatAssembly.
 */
package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest

/**
 * Optimization request together with its candidates, sets, effect templates and natural values.
 */
data class NormalizedOptimizationProblem(
    val request: OptimizationRequest,
    val catalogueItemCount: Int,
    val candidates: List<Candidate>,
    val sets: Map<Int, EquipmentSet>,
    val templates: Map<Int, EffectTemplate>,
    val naturals: Map<Int, Map<Int, Int>>,
) {
    init {
        // Construction throws IllegalArgumentException if the catalogue count is below the
        // candidate count or if two candidates share an item id.
        require(catalogueItemCount >= candidates.size)
        require(candidates.map { it.item.id }.distinct().size == candidates.size) {
            "A normalized problem cannot contain duplicate item identifiers"
        }
    }

    /**
     * This is recomputed through CpSatProblemNormalizer on every access and is not cached.
     */
    val searchableCandidates: List<Candidate>
        get() = CpSatProblemNormalizer.searchableCandidatesOf(request, candidates)

    /** Builds the CP-SAT assembly of this problem for the given formulation. */
    fun assemble(formulation: CpSatFormulation): CpSatAssembly =
        CpSatAssembly(
            request = request,
            candidates = candidates,
            sets = sets,
            templates = templates,
            naturals = naturals,
            formulation = formulation,
        )
}
