package fr.selsalin.dostuff.designsystem.organism

/**
 * Un bonus de panoplie : libellé, valeur et icône.
 */
data class SetBonusLine(
    val label: String,
    val value: String,
    val icon: ByteArray?,
) {
    // Compare le contenu de l'icône, pas sa référence.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetBonusLine) return false
        return label == other.label &&
            value == other.value &&
            icon.contentEquals(other.icon)
    }

    /**
     * Uses contentHashCode to match contentEquals, so lines with equal content hash alike; a null
     * icon adds 0.
     */
    override fun hashCode(): Int =
        31 * (31 * label.hashCode() + value.hashCode()) + icon.contentHashCode()
}
