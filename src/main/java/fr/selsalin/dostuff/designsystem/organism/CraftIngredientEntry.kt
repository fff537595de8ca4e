package fr.selsalin.dostuff.designsystem.organism

/**
 * Display data for a craft ingredient row. All texts and the icon come from the caller, so the
 * organism here stays pure UI. Cost fields are optional and may be `null`.
 */
data class CraftIngredientEntry(
    val id: Int,
    val name: String,
    val detail: String,
    val icon: ByteArray?,
    val levelText: String,
    val quantityText: String,
    val costText: String? = null,
    val unitPriceText: String? = null,
    val costHint: String? = null,
    val missingPrice: Boolean = false,
)
