package fr.selsalin.dostuff.data.optimize

import kotlin.text.Regex

/**
 * A versioned CP-SAT model formulation: how equipment, conditions, set bonuses, the objective
 * and symmetry are encoded.
 */
data class CpSatFormulation(
    private val id: String,
    private val version: Int,
    val forgeEncoding: ForgeEncoding,
    private val conditionEncoding: ConditionEncoding = ConditionEncoding.REIFIED_TREE,
    private val setBonusEncoding: SetBonusEncoding = SetBonusEncoding.ONE_HOT_RUNGS,
    private val objectiveEncoding: ObjectiveEncoding = ObjectiveEncoding.WEIGHTED_OR_SEQUENTIAL_LEXICOGRAPHIC,
    private val symmetryEncoding: SymmetryEncoding = SymmetryEncoding.NONE,
) {
    init {
        // `board-positions` passes. Uppercase letters, an empty id, and leading, trailing or
        // doubled hyphens fail.
        require(id.matches(ID_PATTERN)) { "A formulation id must be lowercase kebab-case: $id" }
        // Keeps qualifiedId suffixes at -v1 or higher.
        require(version > 0) { "A formulation version must be positive" }
    }

    /** The id with its version, e.g. `candidate-exemplars-v1`. */
    val qualifiedId: String get() = "$id-v$version"

    private companion object {
        val ID_PATTERN = Regex("""[a-z0-9]+(?:-[a-z0-9]+)*""")
    }
}
