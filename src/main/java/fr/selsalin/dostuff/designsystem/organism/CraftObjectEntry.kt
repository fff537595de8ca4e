package fr.selsalin.dostuff.designsystem.organism

/** Une entrée « objet / matériau » de liste. [id] est l'identifiant de l'objet ;
 *  [name] est le nom affiché. */
data class CraftObjectEntry(
    val id: Int,
    val name: String,
    /** Ligne secondaire. */
    val detail: String,
    val icon: ByteArray?,
    val jobIcon: ByteArray?,
    /** Nom(s) du/des métier(s). */
    val jobText: String?,
    val jobLevelText: String?,
    /** Badge optionnel ; null si aucun. */
    val badge: String?,
    val isCraftable: Boolean,
    /** Entrée surlignée comme sélectionnée. */
    val isSelected: Boolean,
)
