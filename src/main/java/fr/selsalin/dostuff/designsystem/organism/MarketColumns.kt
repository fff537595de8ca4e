/*
 * Builds the two fixed column layouts for market tables by concatenating shared lists with
 * section-specific columns. Both layouts open with the same four columns, item name, category,
 * average price and its date, and both end with the market survey date, so each has nine columns.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.ui.unit.dp

object MarketColumns {
    /**
     * Item name and category lead every layout.
     */
    private val identity = listOf(
        MarketColumn("Objet", 208.dp),
        MarketColumn("Catégorie", 96.dp),
    )
    /**
     * Only the price is numeric here; the date column carries its own hint.
     */
    private val average = listOf(
        MarketColumn("Prix moyen", 112.dp, numeric = true),
        MarketColumn("Actualisé", 100.dp, hint = "Date du prix moyen ; date exacte au survol"),
    )

    /**
     * 2 + 2 + 5 gives nine columns for equipment.
     */
    val Equipment = identity + average + listOf(
        MarketColumn("À partir de", 108.dp, numeric = true),
        MarketColumn("Maximum", 108.dp, numeric = true),
        MarketColumn("Meilleur rapport", 126.dp, numeric = true, hint = "Prix de l'exemplaire au meilleur poids de caractéristiques par kama"),
        MarketColumn("En vente", 68.dp, numeric = true, hint = "Nombre d'exemplaires du dernier relevé détaillé"),
        MarketColumn("Relevé HDV", 100.dp, hint = "Date du relevé utilisé pour les annonces"),
    )

    /**
     * The four lot-size prices share one 104.dp width, then the survey date.
     */
    val Resources = identity + average + listOf(
        MarketColumn("×1", 104.dp, numeric = true, hint = "Prix d'un lot de 1"),
        MarketColumn("×10", 104.dp, numeric = true, hint = "Prix d'un lot de 10"),
        MarketColumn("×100", 104.dp, numeric = true, hint = "Prix d'un lot de 100"),
        MarketColumn("×1000", 104.dp, numeric = true, hint = "Prix d'un lot de 1000"),
        MarketColumn("Relevé HDV", 100.dp, hint = "Date commune aux quatre tailles de lots"),
    )
}
