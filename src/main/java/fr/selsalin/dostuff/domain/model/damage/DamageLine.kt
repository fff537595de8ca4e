package fr.selsalin.dostuff.domain.model.damage

/**
 * Une ligne de dégâts du sort : un jet, un élément, une nature.
 *
 * @param element l'élément de la ligne.
 * @param gate la condition que la ligne porte, null quand elle n'en a pas.
 * @param zone la zone où le jet s'applique, null si elle n'est pas précisée.
 * @param minimumRoll le dégât mini du jet.
 * @param maximumRoll le dégât maxi du jet.
 * @param effectId le type d'effet source du jet ; 0 par défaut.
 */
data class DamageLine(
    val nature: LineNature,
    val element: ElementSelector,
    val scaling: DamageScaling = DamageScaling.SCALED,
    val minimumRoll: Int,
    val maximumRoll: Int,
    val effectId: Int = 0,
    private val gate: String? = null,
    val zone: AttackZone? = null,
) {
    /** Relève le jet de [amount] ; les lignes sans dégât maxi positif restent inchangées. */
    fun raisedBy(amount: Int): DamageLine = when {
        // A zero raise returns this same instance rather than a copy.
        amount == 0 -> this
        // The maximum must be positive before anything moves, and a non-positive minimum stays
        // put. For example, 0..5 raised by 3 becomes 0..8.
        maximumRoll <= 0 -> this
        else -> copy(
            minimumRoll = if (minimumRoll > 0) minimumRoll + amount else minimumRoll,
            maximumRoll = maximumRoll + amount,
        )
    }
}
