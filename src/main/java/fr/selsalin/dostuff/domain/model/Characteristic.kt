package fr.selsalin.dostuff.domain.model

/**
 * A characteristic (stat) with its icon asset and display order.
 */
data class Characteristic(
    val id: Int,
    val keyword: String,
    val asset: String,
    val categoryId: Int,
    val displayOrder: Int,
    val name: String,
) {
    /**
     * Any non-empty asset counts as an icon; its content isn't checked.
     */
    val hasIcon: Boolean get() = asset.isNotEmpty()
}
