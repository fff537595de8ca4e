package fr.selsalin.dostuff.domain.model.optimize

import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic

/**
 * Everything the level-aware optimiser needs : the objective, the hard constraints, the build's level and
 * investment, and how it allocates and forges and transcends.
 */
data class OptimizationRequest(
    // The objective : what to maximize and with which strategy.
    val objective: List<ObjectiveLine>,
    val strategy: ObjectiveStrategy = ObjectiveStrategy.WEIGHTED,
    // The hard constraints : per-characteristic minimums and the modifier substitutions.
    val minimums: Map<Int, Int> = emptyMap(),
    val substitutions: Set<StatSubstitution> = emptySet(),
    val level: Int,
    val characterClass: CharacterClass = CharacterClass.default,
    val gender: Gender = Gender.default,
    val scrolled: Map<PrimaryCharacteristic, Int> = emptyMap(),
    // How the characteristic points behind the minimums are produced.
    val allocationMode: AllocationMode = AllocationMode.FIXED,
    val allocated: Map<PrimaryCharacteristic, Int> = emptyMap(),
    /**
     * Whether a floor naturally satisfied by the caller's own items counts against the allocation budget.
     */
    val assumeExternalSatisfied: Boolean = true,
    // The plan that processes the selected gear: forging and/or transcending. Disabled policies leave the result
    // a gear choice.
    val forge: ForgePolicy = ForgePolicy.Disabled,
    val transcendence: TranscendencePolicy = TranscendencePolicy.Disabled,
    val excludedItemIds: Set<Int> = emptySet(),
    /** Items pinned to a loadout position. */
    val pinnedItemIds: Map<LoadoutPosition, Int> = emptyMap(),
    /** A single replacement damage target; cannot be combined with [attacks]. */
    val damage: DamageObjective? = null,
    /**
     * Additive damage sources summed into the objective. Used only when [damage] is null.
     */
    val attacks: List<DamageObjective> = emptyList(),
) {
    /**
     * Checked at construction, so damageTargets can prefer damage without silently dropping
     * attacks. A request with both throws IllegalArgumentException and never reaches the
     * optimiser.
     */
    init {
        // Having neither passes: damageTargets is then empty and usesHundredths is false. Attacks
        // under LEXICOGRAPHIC with a non-empty objective do not switch the score to hundredths.
        require(damage == null || attacks.isEmpty()) {
            "A legacy replacement strike cannot be combined with additive attacks"
        }
    }

    /** The damage targets: [damage] alone when set, otherwise [attacks]. */
    val damageTargets: List<DamageObjective> get() = if (damage != null) listOf(damage) else attacks

    /**
     * Whether the score is kept in hundredths: when [damage] is set, or when [attacks] are set and count in the
     * score (weighted strategy or no objective).
     */
    val usesHundredths: Boolean
        get() =
            damage != null || (attacks.isNotEmpty() && (strategy == ObjectiveStrategy.WEIGHTED || objective.isEmpty()))
}
