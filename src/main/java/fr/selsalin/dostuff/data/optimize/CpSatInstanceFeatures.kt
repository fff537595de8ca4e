package fr.selsalin.dostuff.data.optimize

import kotlinx.serialization.Serializable

/**
 * Géométrie STRUCTURELLE de l'instance, sérialisée : ce sont des COMPTES, jamais des identités
 * recouvrables.
 */
@Serializable
data class CpSatInstanceFeatures(
    val schemaVersion: Int = 2,

    val catalogueItemCount: Int,
    val candidateItemCount: Int,
    val searchableCandidateItemCount: Int,
    val slotCandidateCounts: Map<String, Int>,

    val saturatedPinnedSlotCount: Int,
    val pinnedItemCount: Int,
    val forbiddenItemCount: Int,
    val pinnedForbiddenOverlapCount: Int,

    val objectiveType: String,
    val objectiveLineCount: Int,
    val objectiveStatCount: Int,
    val derivedObjectiveStatCount: Int,
    val lexicographicLevelCount: Int,

    val minimumConstraintCount: Int,
    val estimatedTightMinimumCount: Int,
    val estimatedNearInfeasibleMinimumCount: Int,
    val maximumEstimatedMinimumTightnessPermille: Int,

    val substitutionCount: Int,
    val allocationOptimized: Boolean,

    val conditionalItemCount: Int,
    val conditionalItemRatioPermille: Int,
    val conditionNodeCount: Int,
    val conditionAtomCount: Int,
    val conditionAndNodeCount: Int,
    val conditionOrNodeCount: Int,
    val conditionStatAtomCount: Int,
    val conditionSetLinkAtomCount: Int,
    val conditionNotWearingAtomCount: Int,
    val conditionOnlySetAtomCount: Int,
    val conditionMaximumDepth: Int,
    val conditionDependencyEdgeCount: Int,
    val conditionCycleCount: Int,

    val fmCoupledConditionItemCount: Int,

    val setCount: Int,
    val relevantSetCount: Int,
    val setCandidateItemCount: Int,
    val setBonusRungCount: Int,
    val setBonusEffectCount: Int,

    val dofusSlotCandidateCount: Int,
    val prysmaraditeCandidateCount: Int,
    val duplicableRingCandidateCount: Int,

    val forgeEnabled: Boolean,
    val forgeTieBreak: String,
    val forgeableCandidateItemCount: Int,
    val forgeableBoardPositionCount: Int,
    val potentialForgeStatCount: Int,
    val requestRelevantForgeStatCount: Int,
    val potentialCandidateExemplarCount: Int,
    val potentialCandidateFmLineCount: Int,
    val potentialBoardFmLineCount: Int,
    val potentialCharacterExoticOpportunityCount: Int,

    // Familles de transcendance : défaut-neutres, donc facultatives à la désérialisation.
    val transcendenceEnabled: Boolean = false,
    val transcendenceRelevantStatCount: Int = 0,
    val potentialCandidateTranscendenceOptionCount: Int = 0,
    val potentialBoardTranscendenceOptionCount: Int = 0,
    val structuralTags: Set<String>,
)
