/*
 * Computes the XP one craft grants from recipe level, job level and XP ratio.
 */
package fr.selsalin.dostuff.domain.model.jobxp

import kotlin.math.floor
import kotlin.math.pow

/** Craft experience gained per craft. */
object CraftXpModel {
    fun experienceForCraft(recipe: XpRecipe, jobLevel: Int): Long {
        val difference = jobLevel - recipe.level
        if (difference < 0 || difference > MAX_GRANTING_DIFFERENCE) return 0L
        // For example, recipe level 10 at job level 10 has difference 0, so the base is 200.
        val base = 20 * recipe.level / (1 + (difference.toDouble().pow(1.1) / 10))
        // A ratio of -1 or lower means full XP; any higher value is read as a percentage.
        val ratio = if (recipe.xpRatio > -1.0) recipe.xpRatio / 100.0 else 1.0
        val value = base * ratio
        return if (value.isNaN()) 0L else floor(value).toLong()
    }

    private const val MAX_GRANTING_DIFFERENCE = 100
}
