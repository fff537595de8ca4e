package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.designsystem.organism.DetailStat

/**
 * Modèle du tooltip d'un item : en-tête, lignes de dégâts, stats, forgemagie,
 * transcendance, conditions, panoplie et description.
 */
data class ItemTooltipModel(
    val name: String,
    val typeName: String,
    val level: Int,
    val damageLines: List<DetailStat>,
    val stats: List<DetailStat>,
    val forgemagic: List<DetailStat>,
    val transcendence: DetailStat?,
    val conditions: List<String>,
    val setName: String?,
    val description: String,
)
