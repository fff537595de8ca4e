package fr.selsalin.dostuff.designsystem.organism

/**
 * Une pièce de la panoplie : [isWorn] si elle est portée,
 * [isSelected] si elle est sélectionnée.
 */
data class SetPiece(
    val id: Int,
    val name: String,
    val kind: String,
    val icon: ByteArray?,
    val isWorn: Boolean,
    val isSelected: Boolean,
) {
    // Compare le contenu de l'icône, pas sa référence.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetPiece) return false
        return id == other.id &&
            name == other.name &&
            kind == other.kind &&
            isWorn == other.isWorn &&
            isSelected == other.isSelected &&
            icon.contentEquals(other.icon)
    }

    /**
     * Hashes only id, name and both flags. Leaving out kind and icon stays consistent with equals,
     * since equal pieces still agree on every hashed field.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + isWorn.hashCode()
        result = 31 * result + isSelected.hashCode()
        return result
    }
}
