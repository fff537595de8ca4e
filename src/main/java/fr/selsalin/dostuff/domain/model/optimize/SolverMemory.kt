package fr.selsalin.dostuff.domain.model.optimize

/**
 * How much memory the solver may use. [effectiveLimitMebibytes] resolves a manual choice or
 * the automatic figure into a concrete cap.
 */
object SolverMemory {
    /** Headroom kept free when auto-sizing, also used as the lowest automatic limit. */
    private const val AUTO_RESERVE_MEBIBYTES: Int = 2_048

    /** The automatic limit for a device that reports [availableMebibytes] free. */
    fun automaticLimitMebibytes(availableMebibytes: Int): Int = (availableMebibytes - AUTO_RESERVE_MEBIBYTES).coerceAtLeast(AUTO_RESERVE_MEBIBYTES)

    /**
     * The cap actually applied for a stored [chosenMebibytes] (`0` meaning automatic) on a
     * device with [availableMebibytes] free, or null when neither is known. A positive stored
     * value always wins.
     */
    fun effectiveLimitMebibytes(
        chosenMebibytes: Int,
        availableMebibytes: Int?,
    ): Int? =
        when {
            // A positive stored value is used as is, even above the free memory; zero or a
            // negative value falls through to the automatic figure.
            chosenMebibytes > 0 -> chosenMebibytes
            // Example: 6,000 MiB free gives 3,952; 3,000 MiB free gives 952, raised to the 2,048
            // floor.
            availableMebibytes == null -> null
            else -> automaticLimitMebibytes(availableMebibytes)
        }
}
