package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest

/**
 * The line written when the optimizer search fails.
 *
 * Each line carries the request's shape and, where known, the size of the
 * candidate pool the problem was built from.
 */
object SearchDiagnostics {

    /** The failure [reason] followed by the request's shape. */
    fun line(reason: String, request: OptimizationRequest, candidateCount: Int?): String =
        "Optimizer search failed: $reason. ${shapeOf(request, candidateCount)}"

    /** The shape of the request and, where known, of the problem built from it. */
    fun shapeOf(request: OptimizationRequest, candidateCount: Int?): String = listOf(
        "level=${request.level}",
        "class=${request.characterClass.name}",
        "strategy=${request.strategy.name}",
        "allocation=${request.allocationMode.name}",
        "objective=${request.objective.joinToString(prefix = "[", postfix = "]") { "${it.characteristicId}:${it.weight}" }}",
        "minimums=${request.minimums.entries.sortedBy { it.key }.joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value}" }}",
        "substitutions=${request.substitutions.sortedBy { it.ordinal }.joinToString(prefix = "[", postfix = "]") { it.name }}",
        "pinned=${request.pinnedItemIds.size}",
        "excluded=${request.excludedItemIds.size}",
        "assumeExternal=${request.assumeExternalSatisfied}",
        "candidates=${candidateCount ?: "unknown"}",
    ).joinToString(" ")

    /** The throwable behind [error], where it carries one. */
    fun causeOf(error: DomainError): Throwable? = when (error) {
        is DomainError.NotFound -> null
        is DomainError.Storage -> error.cause
        is DomainError.Validation -> null
        is DomainError.Unknown -> error.cause
        is DomainError.Unsupported -> null
    }
}
