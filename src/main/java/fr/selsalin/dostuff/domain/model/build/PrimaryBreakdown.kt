/*
 * Splits a primary value into sources; equipment is private and surfaces only through total.
 */
package fr.selsalin.dostuff.domain.model.build

data class PrimaryBreakdown(
    val scrolled: Int = 0,
    val allocated: Int = 0,
    private val equipment: Int = 0,
) {
    val base: Int get() = scrolled + allocated
    val total: Int get() = base + equipment
}
