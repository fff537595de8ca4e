package fr.selsalin.dostuff.domain.model.build

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Level-based game constants.
 */
@StabilityInferred(parameters = 1)
object GameRules {

    /** Characteristic points earned up to [level]: five per level after the first. */
    fun pointsAwardedAt(level: Int): Int = (level - 1) * 5

    /** Life of a character of [level]: 55, plus five per level after the first. */
    fun lifeFromLevel(level: Int): Int = 55 + (level - 1) * 5

    /** Action points of a character of [level]: six, plus one from level 100. */
    fun actionPointsAt(level: Int): Int = 6 + if (level >= 100) 1 else 0
}
