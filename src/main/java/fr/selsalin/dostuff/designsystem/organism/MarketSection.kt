/*
 * Groups a keyed table's columns with its rows.
 */
package fr.selsalin.dostuff.designsystem.organism

data class MarketSection(
    val key: String,
    val columns: List<MarketColumn>,
    val entries: List<MarketEntry>,
)
