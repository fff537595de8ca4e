/*
 * Describes one grade of a spell: its action point cost, range bounds, critical rate, per-turn and
 * per-target cast limits, casting constraints, and separate normal and critical effect lines.
 */
package fr.selsalin.dostuff.domain.model.spell

data class SpellLevel(
    val spellId: Int,
    val grade: Int,
    val minimumPlayerLevel: Int,
    val actionPointCost: Int,
    val minimumRange: Int,
    val maximumRange: Int,
    private val rangeCanBeBoosted: Boolean,
    val criticalRate: Int,
    val maximumCastsPerTurn: Int,
    val maximumCastsPerTarget: Int,
    val castInLine: Boolean,
    val castInDiagonal: Boolean,
    val needsLineOfSight: Boolean,
    val needsFreeTrapCell: Boolean,
    val lines: List<SpellEffectLine>,
    val criticalLines: List<SpellEffectLine>,
)
