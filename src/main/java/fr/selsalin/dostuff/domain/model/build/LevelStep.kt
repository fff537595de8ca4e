/*
 * Holds one progression step: a per-level gain, in ten-thousandths, up to untilLevel.
 */
package fr.selsalin.dostuff.domain.model.build

data class LevelStep(val untilLevel: Int, val gainTenThousandths: Int)
