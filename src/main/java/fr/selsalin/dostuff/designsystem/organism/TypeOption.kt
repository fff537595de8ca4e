/*
 * Named option that carries optional raw icon bytes.
 */
package fr.selsalin.dostuff.designsystem.organism

data class TypeOption(
    val name: String,
    val icon: ByteArray? = null,
) {
    // L'icône est comparée par contenu, pas par référence.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypeOption) return false
        return name == other.name && icon.contentEquals(other.icon)
    }

    /**
     * contentHashCode keeps hashes consistent with equals, and a null icon hashes as 0.
     */
    override fun hashCode(): Int = 31 * name.hashCode() + icon.contentHashCode()
}
