package fr.selsalin.dostuff.domain.model.damage

/**
 * Forme de zone d'un coup.
 *
 * @property shape la forme de la zone.
 * @property radius la portée de la zone.
 * @property minimumRadius la portée minimale de la zone.
 * @property degressionStepPercent le pas de la décroissance, 0 si elle ne dégresse pas.
 * @property maximumApplications le nombre maximal d'applications, 0 si non précisé.
 */
data class AttackZone(
    val shape: ZoneShape = ZoneShape.POINT,
    val radius: Int = 0,
    val minimumRadius: Int = 0,
    val degressionStepPercent: Int = 0,
    val maximumApplications: Int = 0,
) {
    /**
     * Shared default zone: POINT shape, radius 0, no degression and no stated application limit
     * (0).
     */
    companion object {
        val singleCell = AttackZone()
    }
}
