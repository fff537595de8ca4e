package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * A labelled chip with an optional raw [icon] and an exactness flag. Equality compares the icon by
 * reference; the hash leaves it out.
 */
@Immutable
class ProofChip(
    val label: String,
    val icon: ByteArray?,
    val isExact: Boolean,
) {
    /**
     * A copied icon array with identical bytes compares unequal.
     */
    override fun equals(other: Any?): Boolean = this === other ||
        other is ProofChip && label == other.label &&
        isExact == other.isExact && icon === other.icon

    /**
     * Leaving the icon out still gives equal chips equal hashes.
     */
    override fun hashCode(): Int = 31 * label.hashCode() + isExact.hashCode()
}
