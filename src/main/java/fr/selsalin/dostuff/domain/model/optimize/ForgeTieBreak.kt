/*
 * Two ways to break forge ties; ForgePolicy defaults to LEAST_FORGE.
 */
package fr.selsalin.dostuff.domain.model.optimize

enum class ForgeTieBreak {
    MOST_STATISTICS,
    LEAST_FORGE,
}
