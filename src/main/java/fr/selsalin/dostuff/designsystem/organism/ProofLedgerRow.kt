package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * One ledger row: the [asked] quantity beside the [obtained] one. Equality compares the raw [icon]
 * by reference; the hash leaves it out.
 */
@Immutable
class ProofLedgerRow(
    val name: String,
    val icon: ByteArray?,
    val asked: String,
    val obtained: String,
    val isExact: Boolean,
) {
    /**
     * A copied icon array with identical bytes makes two rows unequal.
     */
    override fun equals(other: Any?): Boolean = this === other ||
        other is ProofLedgerRow && name == other.name && asked == other.asked &&
        obtained == other.obtained && isExact == other.isExact && icon === other.icon

    /**
     * Covers every compared field except icon, so equal rows always hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + asked.hashCode()
        result = 31 * result + obtained.hashCode()
        return 31 * result + isExact.hashCode()
    }
}
