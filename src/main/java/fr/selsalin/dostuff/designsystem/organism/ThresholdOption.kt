package fr.selsalin.dostuff.designsystem.organism

/**
 * @property qualifiedLabel libellé complet, par défaut égal à [label].
 * @property isPercentage si la valeur du seuil est un pourcentage.
 */
data class ThresholdOption(
    val characteristicId: Int,
    val label: String,
    val qualifiedLabel: String = label,
    val minimum: Int? = null,
    val icon: ByteArray? = null,
    val isPercentage: Boolean = false,
) {
    // L'icône est comparée par contenu, pas par référence.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThresholdOption) return false
        return characteristicId == other.characteristicId &&
            label == other.label &&
            qualifiedLabel == other.qualifiedLabel &&
            minimum == other.minimum &&
            isPercentage == other.isPercentage &&
            icon.contentEquals(other.icon)
    }

    override fun hashCode(): Int {
        var result = characteristicId
        result = 31 * result + label.hashCode()
        result = 31 * result + qualifiedLabel.hashCode()
        // A null minimum hashes the same as 0; equals still tells them apart, so this only causes
        // a collision.
        result = 31 * result + (minimum ?: 0)
        result = 31 * result + isPercentage.hashCode()
        // contentHashCode matches contentEquals, so equal icon bytes give equal hashes, and a null
        // icon hashes to 0.
        result = 31 * result + icon.contentHashCode()
        return result
    }
}
