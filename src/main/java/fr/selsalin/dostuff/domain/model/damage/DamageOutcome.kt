package fr.selsalin.dostuff.domain.model.damage

import fr.selsalin.dostuff.domain.model.Element
import kotlin.ranges.IntRange

/**
 * Une prédiction de dégâts. Les espérances sont en centièmes.
 */
data class DamageOutcome(
    val minimum: Int,
    val maximum: Int,
    val averageHundredths: Int,
    val byElement: Map<Element, IntRange>,
    /** Vie volée à la cible. */
    private val lifeStolen: IntRange,
    /** Soin. */
    val healed: IntRange,
    /** Les lignes que le bilan ignore. */
    private val unsupported: List<Int>,
    /** Nombre de cases de poussée. */
    val pushed: Int = 0,
)
