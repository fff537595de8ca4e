/*
 * Chooses between FIXED and OPTIMIZED allocation; no behaviour is attached here.
 */
package fr.selsalin.dostuff.domain.model.optimize

enum class AllocationMode {
    FIXED,
    OPTIMIZED,
}
