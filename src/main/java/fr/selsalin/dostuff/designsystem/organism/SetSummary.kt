package fr.selsalin.dostuff.designsystem.organism

/** A compact synergie summary for the visualizer panel. */
data class SetSummary(
    private val id: Int,
    val name: String,
    val level: Int,
    val worn: Int,
    val total: Int,
    /** Icon bytes of the set's pieces the character wears. */
    val wornIcons: List<ByteArray>,
    /** Icon bytes of the set's pieces the character is missing. */
    val missingIcons: List<ByteArray>,
    val bonuses: List<SetBonusLine>,
    /** Pieces needed for the next bonus tier, when not yet complete. */
    val nextRung: Int? = null,
    val nextGain: String? = null,
) {
    /**
     * With total 0 the set counts as complete, even with nothing worn.
     */
    val isComplete: Boolean get() = worn >= total

    // Icon byte arrays only compare by reference, so only their counts take part in equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetSummary) return false
        return id == other.id &&
            name == other.name &&
            level == other.level &&
            worn == other.worn &&
            total == other.total &&
            bonuses == other.bonuses &&
            nextRung == other.nextRung &&
            nextGain == other.nextGain &&
            wornIcons.size == other.wornIcons.size &&
            missingIcons.size == other.missingIcons.size
    }

    /**
     * Hashes only some of the fields equals compares, so summaries that are equal still get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + worn
        result = 31 * result + total
        result = 31 * result + bonuses.hashCode()
        // A null nextRung hashes the same as 0.
        result = 31 * result + (nextRung ?: 0)
        return result
    }
}
