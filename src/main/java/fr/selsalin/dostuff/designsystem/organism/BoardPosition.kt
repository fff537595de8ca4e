/*
 * Describes one equipment board position for the UI. It is a data class whose equals and hashCode
 * are written by hand, because the generated ones would compare the two icon arrays by reference.
 * Every field takes part in both methods, and icons are compared and hashed by their bytes. So two
 * positions built from separately decoded but identical icons are equal.
 */
package fr.selsalin.dostuff.designsystem.organism

/**
 * Minimal UI model for an equipment board position.
 */
data class BoardPosition(
    val key: String,
    val slotIcon: ByteArray?,
    val itemIcon: ByteArray?,
    val label: String,
    val isSelected: Boolean = false,
    val isTargeted: Boolean = false,
    val isOccupied: Boolean = false,
    val isPinned: Boolean = false,
    val removeLabel: String? = null,
    val forgeNote: String? = null,
    val transcendenceNote: String? = null,
    val invalidNote: String? = null,
    val isForgeable: Boolean = true,
    val levelLabel: String? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BoardPosition) return false
        // Because of the && chain, the byte-by-byte icon comparisons run only once every string
        // and flag matches. contentEquals counts two null icons as equal and exactly one null as
        // unequal.
        return key == other.key &&
            label == other.label &&
            isSelected == other.isSelected &&
            isTargeted == other.isTargeted &&
            isOccupied == other.isOccupied &&
            isPinned == other.isPinned &&
            removeLabel == other.removeLabel &&
            forgeNote == other.forgeNote &&
            transcendenceNote == other.transcendenceNote &&
            invalidNote == other.invalidNote &&
            isForgeable == other.isForgeable &&
            levelLabel == other.levelLabel &&
            slotIcon.contentEquals(other.slotIcon) &&
            itemIcon.contentEquals(other.itemIcon)
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + isSelected.hashCode()
        result = 31 * result + isTargeted.hashCode()
        result = 31 * result + isOccupied.hashCode()
        result = 31 * result + isPinned.hashCode()
        result = 31 * result + (removeLabel?.hashCode() ?: 0)
        result = 31 * result + (forgeNote?.hashCode() ?: 0)
        result = 31 * result + (transcendenceNote?.hashCode() ?: 0)
        result = 31 * result + (invalidNote?.hashCode() ?: 0)
        result = 31 * result + isForgeable.hashCode()
        result = 31 * result + (levelLabel?.hashCode() ?: 0)
        // contentHashCode agrees with contentEquals, so identical bytes give the same hash. A null
        // icon adds 0, like the other nullable fields.
        result = 31 * result + (slotIcon?.contentHashCode() ?: 0)
        result = 31 * result + (itemIcon?.contentHashCode() ?: 0)
        return result
    }
}
