package fr.selsalin.dostuff.domain.model

/** Un effet d’item prêt à l’affichage, à partir des bornes du protocole :
 *  valeur fixe si maximum absent, sinon plage. Direction positif/pénalité. */
data class ItemEffect(
    val characteristicId: Int,
    val effectId: Int,
    val element: Element?,
    val minimum: Int,
    val maximum: Int?,
) {
    val isFixed: Boolean get() = maximum == null
    /**
     * The sign comes from the maximum when present: minimum -3 with maximum 2 is not a penalty.
     */
    val isPenalty: Boolean get() = (maximum ?: minimum) < 0

    /** La borne retenue pour les calculs : le maximum quand il existe, sinon le fixe. */
    val bestValue: Int get() = maximum ?: minimum

    /** Vrai si l'effet vole des points. */
    val stealsPoints: Boolean get() = effectId in POINT_THEFT_EFFECTS
}
