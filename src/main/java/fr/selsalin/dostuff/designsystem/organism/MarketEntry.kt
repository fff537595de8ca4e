package fr.selsalin.dostuff.designsystem.organism

/**
 * Une ligne de la table : ses cellules suivent l'ordre des colonnes de la section.
 */
data class MarketEntry(
    val id: Int,
    val name: String,
    val icon: ByteArray?,
    val followed: Boolean,
    val cells: List<MarketCell>,
)
