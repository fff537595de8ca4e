package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.build.DerivedCharacteristic
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.StatSubstitution

/**
 * Decides which transcendence rune statistics a single request can possibly move.
 *
 * A statistic is relevant when the objective or a floor demands it, when a damage objective
 * reads it, when a candidate's condition reads it, when it feeds a demanded characteristic,
 * or when it is the source of a substitution onto a demanded characteristic. The result is
 * restricted to the statistics transcendence runes can raise.
 */
internal object TranscendenceRelevance {

    /**
     * The transcendence statistics [request] can move — an empty set when transcendence is
     * off, or when no stat it buys is reachable. Conditions carried by [candidates] add the
     * statistics they read.
     */
    fun statisticsOf(request: OptimizationRequest, candidates: List<Candidate>): Set<Int> {
        // When transcendence is off, this returns before any candidate is read.
        if (!request.transcendence.isEnabled) return emptySet()
        val demanded = buildSet {
            request.objective.forEach { add(it.characteristicId) }
            addAll(request.minimums.keys)
        }

        // A copy, so demanded keeps only objective and floor stats for the substitution check
        // below.
        val direct = demanded.toMutableSet()
        // A damage objective also reads the damage statistics.
        if (request.damageTargets.isNotEmpty()) direct.addAll(DamageObjective.Statistics)
        // Candidates without a condition add nothing.
        for (condition in candidates.mapNotNull(Candidate::condition)) {
            direct.addAll(conditionStatisticsOf(condition))
        }

        // Each stat pulls in the characteristics that feed it; a substitution onto a demanded
        // stat pulls in its source.
        val relevant = direct.toMutableSet()
        // Iterates direct rather than relevant, so sources are added only one level deep and the
        // set being walked is never modified. A source's own sources are not followed.
        for (characteristicId in direct) addDerivedSources(characteristicId, relevant)
        for (substitution in StatSubstitution.counted(request.substitutions)) {
            // Only stats named by the objective or a floor count here. Stats added by damage lines
            // or conditions do not pull in substitution sources.
            if (substitution.targetCharacteristicIds.any { it in demanded }) {
                relevant.add(substitution.sourceCharacteristicId)
            }
        }
        // Anything the runes cannot raise is dropped, so the result can be empty even with
        // transcendence on.
        return relevant intersect TranscendenceRunes.statistics
    }

    /**
     * The statistics a condition reads, gathered through its nested conditions.
     */
    private fun conditionStatisticsOf(condition: CompiledCondition): Set<Int> = when (condition) {
        is CompiledCondition.All -> condition.children.flatMapTo(mutableSetOf()) { conditionStatisticsOf(it) }
        is CompiledCondition.Any -> condition.children.flatMapTo(mutableSetOf()) { conditionStatisticsOf(it) }
        is CompiledCondition.Stat -> setOf(condition.characteristicId)
        is CompiledCondition.NotWearing, is CompiledCondition.OnlySet, is CompiledCondition.SetLinkCap -> emptySet()
    }

    private fun addDerivedSources(characteristicId: Int, relevant: MutableSet<Int>) {
        // A derived characteristic is fed by its source characteristic.
        DerivedCharacteristic.entries
            .filter { it.characteristicId == characteristicId }
            .forEach { relevant.add(it.source.characteristicId) }

        // Characteristics raised directly by primary characteristics.
        when (characteristicId) {
            0 -> relevant.add(PrimaryCharacteristic.VITALITY.characteristicId)
            40 -> relevant.add(PrimaryCharacteristic.STRENGTH.characteristicId)
            44 -> CharacteristicIds.initiativeSources.forEach { relevant.add(it.characteristicId) }
        }
    }
}
