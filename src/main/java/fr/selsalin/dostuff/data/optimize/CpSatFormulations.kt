package fr.selsalin.dostuff.data.optimize

/** The shipped formulations. */
internal object CpSatFormulations {
    /**
     * Declared before `all`, because object properties initialize in declaration order.
     */
    private val candidateExemplars = CpSatFormulation(
        id = "candidate-exemplars",
        version = 1,
        forgeEncoding = ForgeEncoding.CANDIDATE_EXEMPLARS,
    )

    /**
     * One formulation per board position, with interchangeable positions ordered.
     */
    val boardPositions = CpSatFormulation(
        id = "board-positions",
        version = 1,
        forgeEncoding = ForgeEncoding.BOARD_POSITIONS,
        symmetryEncoding = SymmetryEncoding.ORDER_INTERCHANGEABLE_POSITIONS,
    )

    val fallback: CpSatFormulation get() = candidateExemplars

    /** All registered formulations. */
    val all: List<CpSatFormulation> = listOf(candidateExemplars, boardPositions)

    /**
     * associateBy keeps the last entry for a duplicate qualified id, so qualified ids must stay
     * distinct across `all`.
     */
    private val byQualifiedId = all.associateBy { it.qualifiedId }

    /**
     * Looks up a registered formulation by its qualified id; throws on an unknown id.
     */
    fun require(qualifiedId: String): CpSatFormulation =
        byQualifiedId[qualifiedId] ?: throw IllegalArgumentException(
            "Unknown CP-SAT formulation: $qualifiedId",
        )
}
