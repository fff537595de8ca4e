package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Minimal UI model for one option in the characteristic-type picker.
 *
 * [iconBytes] only counts by its presence in [equals] and is left out of [hashCode].
 */
@Immutable
class CharacteristicOption(
    val id: Int,
    val name: String,
    val group: String,
    /** Number of items associated with this type. */
    val itemCount: Int,
    /** Raw icon bytes. */
    val iconBytes: ByteArray?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CharacteristicOption) return false
        return id == other.id &&
            name == other.name &&
            group == other.group &&
            itemCount == other.itemCount &&
            (iconBytes == null) == (other.iconBytes == null)
    }

    /**
     * Uses only id and itemCount, both compared in equals, so equal options always hash alike. For
     * example, id 2 and itemCount 5 give 31 * 2 + 5 = 67.
     */
    override fun hashCode(): Int = 31 * id + itemCount

    override fun toString(): String =
        "CharacteristicOption(id=$id, name=$name, group=$group, " +
            "itemCount=$itemCount, iconBytes=${iconBytes?.contentToString()})"
}
