package fr.selsalin.dostuff.domain.model

/**
 * Both sizes are whole mebibytes; only the free amount may be absent.
 */
public data class MachineMemory(
    /** Installed RAM. */
    val totalMebibytes: Int,
    /** Free RAM right now; null when not reported. */
    val availableMebibytes: Int?,
)
