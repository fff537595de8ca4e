package fr.selsalin.dostuff.domain.model.optimize

/**
 * Statut d'une borne : valeur demandée, valeur atteinte et substitutions utilisées.
 */
data class ConstraintOutcome(
    val characteristicId: Int,
    val required: Int,
    val achieved: Int,
    val substituted: Map<StatSubstitution, Int> = emptyMap(),
) {
    /** La borne est saturée : la valeur atteinte est exactement celle demandée. */
    val isBinding: Boolean get() = achieved == required
}
