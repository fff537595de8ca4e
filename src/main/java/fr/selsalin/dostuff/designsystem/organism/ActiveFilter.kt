/*
 * Holds one active filter as an immutable UI value, with hand-written equals and hashCode so that
 * a filter rebuilt with a new icon array still equals the old one.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Active filter entry.
 *
 * Equality is by [id] + [label] + [value] + [isWarning]; the icon (ByteArray) only counts
 * by its presence.
 */
@Immutable
class ActiveFilter(
    val id: String,
    val label: String,
    val value: String? = null,
    val iconBytes: ByteArray? = null,
    val isWarning: Boolean = false,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActiveFilter) return false
        return id == other.id && label == other.label &&
            value == other.value && isWarning == other.isWarning &&
            (iconBytes == null) == (other.iconBytes == null)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Only id and value are mixed in, and equals compares both, so equal filters always hash
        // alike; for example, id hash 5 with a null value gives 155.
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the icon bytes in full, unlike equals.
     */
    override fun toString(): String =
        "ActiveFilter(id=$id, label=$label, value=$value, " +
            "iconBytes=${iconBytes?.contentToString()}, isWarning=$isWarning)"
}
