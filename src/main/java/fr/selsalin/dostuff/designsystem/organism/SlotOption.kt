/*
 * Holds one selectable option as an immutable value whose equality treats icons by presence alone,
 * so options differing only in icon bytes compare equal.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

@Immutable
data class SlotOption(
    val id: String,
    val label: String,
    val iconBytes: ByteArray?,
    val hasTypes: Boolean = false,
    val narrowedCount: Int = 0,
) {
    // Icons are compared by presence only, not by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SlotOption) return false
        return id == other.id &&
            label == other.label &&
            hasTypes == other.hasTypes &&
            narrowedCount == other.narrowedCount &&
            (iconBytes == null) == (other.iconBytes == null)
    }

    /**
     * Hashes only id and narrowedCount, which equals also compares, so equal options always share
     * a hash.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + narrowedCount
}
