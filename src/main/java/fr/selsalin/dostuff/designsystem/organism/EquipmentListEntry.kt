package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Everything the icon grid needs for one item.
 *
 * The custom equals ignores the content of [iconBytes] and only compares whether an icon
 * is present; hashCode only uses [id] and [level].
 */
@Immutable
data class EquipmentListEntry(
    val id: Int,
    val name: String,
    val typeName: String,
    val setName: String?,
    val level: Int,
    val iconBytes: ByteArray?,
    /** Short label for the type/slot restrictions of the item ( e.g. "casque" ) , or null for unrestricted items. */
    val restrictionLabel: String?,
) {
    /**
     * Icons are compared by presence only, so two entries whose only difference is their icon
     * bytes are equal.
     */
    override fun equals(other: Any?): Boolean = other is EquipmentListEntry &&
            id == other.id && name == other.name && typeName == other.typeName &&
            setName == other.setName && level == other.level &&
            restrictionLabel == other.restrictionLabel &&
            (iconBytes == null) == (other.iconBytes == null)

    /**
     * This stays consistent with equals because id and level are both compared there. For example,
     * id 2 and level 50 give 112.
     */
    override fun hashCode(): Int = 31 * id + level
}
