package fr.selsalin.dostuff.domain.model

/** One reading of how busy the machine is. */
public data class MachineUsage(
    /** Busy fraction of each logical processor, one entry per core. */
    public val coreLoads: List<Float>,
    /** Resident memory. */
    public val residentMebibytes: Int,
    /** Free memory, null when not reported. */
    public val availableMebibytes: Int?,
)
