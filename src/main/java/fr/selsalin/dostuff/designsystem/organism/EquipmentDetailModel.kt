package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Everything the detail sheet needs to render an item.
 *
 * Marked [Immutable]: no field changes after the model is built, ByteArrays included.
 */
@Immutable
data class EquipmentDetailModel(
    val name: String,
    val typeName: String,
    val slotName: String?,
    val level: Int,
    val weight: Int?,
    val setName: String?,
    val levelIcon: ByteArray?,
    val weightIcon: ByteArray?,
    val setIcon: ByteArray?,
    val restrictionLabel: String?,
    val description: String,
    val iconBytes: ByteArray?,
    val damageLines: List<DetailStat>,
    val stats: List<DetailStat>,
    val conditions: List<String>,
    val setLadder: SetLadder?,
    val weaponSummary: String?,
    /** Where to buy this item, or null when no price block is shown. */
    val price: PriceBlockModel? = null,
) {
    /**
     * Only damage lines, stats and conditions count toward this flag. An item with just a weapon
     * summary, set ladder or price still reports no statistics.
     */
    val hasStatistics: Boolean get() = damageLines.isNotEmpty() || stats.isNotEmpty() || conditions.isNotEmpty()
}
