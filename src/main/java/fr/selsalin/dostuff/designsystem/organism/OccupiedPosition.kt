package fr.selsalin.dostuff.designsystem.organism

/**
 * Ce qui occupe une position : son index, son nom, son icône rendue, et si c'est la variante choisie.
 * L'égalité compare le contenu de l'icône ; le hachage l'ignore.
 */
class OccupiedPosition(
    val index: Int,
    val name: String,
    val icon: ByteArray?,
    val isChosen: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OccupiedPosition) return false
        // Arrays compare by reference with ==, so contentEquals is used; two null icons count as
        // equal.
        return index == other.index && name == other.name && isChosen == other.isChosen &&
            icon.contentEquals(other.icon)
    }

    /**
     * Leaving the icon out keeps the hash consistent with equals.
     */
    override fun hashCode(): Int = 31 * (31 * index + name.hashCode()) + isChosen.hashCode()

    override fun toString(): String =
        "OccupiedPosition(index=$index, name=$name, icon=${icon.contentToString()}, isChosen=$isChosen)"
}
