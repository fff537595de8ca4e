package fr.selsalin.dostuff.designsystem.organism

/**
 * Contenu d'une cellule de la table.
 *
 * [text] est l'affichage de la cellule.
 * [hint] porte l'information affichée au survol ; par défaut, le même texte que [text].
 */
data class MarketCell(
    val text: String,
    val hint: String = text,
    val price: Boolean = false,
    val emphasized: Boolean = false,
    val item: EquipmentDetailModel? = null,
)
