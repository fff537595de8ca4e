package fr.selsalin.dostuff.domain.model.optimize

import fr.selsalin.dostuff.domain.model.damage.DamageLine
import fr.selsalin.dostuff.domain.model.damage.DamageReport
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.ElementSelector
import fr.selsalin.dostuff.domain.model.damage.LineNature
import fr.selsalin.dostuff.domain.model.damage.StrikeContext
import fr.selsalin.dostuff.domain.model.damage.TargetProfile

/**
 * L'objectif d'une recherche de dégâts, tel que l'utilisateur l'a posé.
 *
 * Une source impossible à mesurer est refusée dès la construction.
 */
data class DamageObjective(val source: DamageSource) {
    /**
     * On failure the message calls blocker again, so both calls must agree.
     */
    init {
        require(blocker(source) == null) { blocker(source) ?: "" }
    }

    /** Ce qu'on mesure. La source est prise au dernier palier connu. */
    val strike: DamageSource get() = strikeOf(source)

    /** Contexte du porteur, déduit de la source. */
    val context: StrikeContext get() = StrikeContext(isMelee = source.isAlwaysMelee)

    val target: TargetProfile get() = TargetProfile.None

    /** Le score est le dégât espéré, en centièmes. */
    fun score(report: DamageReport): Long = report.expectedHundredths.toLong()

    companion object {
        /** Identifiants des statistiques prises en compte par un objectif de dégâts. */
        val Statistics: Set<Int> = setOf(
            10, 13, 14, 15, 18, 25, 31, 69, 70, 86, 88, 89, 90, 91, 92, 94, 98, 103, 106, 107, 110, 120, 122,
            123, 125,
        )

        /**
         * Faut-il refuser cette source, et pourquoi.
         */
        fun blocker(source: DamageSource): String? {
            // A blocker already set on the source wins over the checks below.
            source.optimizationBlocker?.let { return it }
            val strike = strikeOf(source)
            // Checked after filtering, so a source with only non-damage lines is refused.
            if (strike.lines.isEmpty()) {
                return "Cette source n'inflige pas de dégâts que le moteur sache calculer."
            }
            // Critical lines, when present, must also be valid: 3..7 passes, while 7..3 or -1..4
            // fails.
            val wellFormed = (strike.lines + (strike.criticalLines.orEmpty())).all { line ->
                line.minimumRoll >= 0 && line.maximumRoll >= line.minimumRoll
            }
            return if (wellFormed) {
                null
            } else {
                "Les jets de cette source ne sont pas des intervalles de dégâts valides."
            }
        }

        /**
         * Le coup que l'on mesure : le dernier palier connu, réduit aux lignes qui infligent
         * des dégâts.
         */
        fun strikeOf(source: DamageSource): DamageSource {
            // The last later reading replaces the base lines; with none, the base lines are used.
            val level = source.laterReadings.lastOrNull()
            val lines = (level?.lines ?: source.lines).filter { countsAsDamage(it) }
            // Critical lines follow the same reading; a list emptied by filtering becomes null.
            val criticalLines = (if (level == null) source.criticalLines else level.criticalLines)
                ?.filter { countsAsDamage(it) }
                ?.takeIf { it.isNotEmpty() }
            // Clearing laterReadings makes strikeOf give the same lines when applied to its own
            // result.
            return source.copy(
                lines = lines,
                criticalLines = criticalLines,
                laterReadings = emptyList(),
            )
        }

        /** Seules les lignes directes ou de vol de vie, portant un élément, comptent comme dégâts. */
        private fun countsAsDamage(line: DamageLine): Boolean =
            (line.nature == LineNature.DIRECT || line.nature == LineNature.LIFE_STEAL) &&
                line.element !is ElementSelector.None
    }
}
