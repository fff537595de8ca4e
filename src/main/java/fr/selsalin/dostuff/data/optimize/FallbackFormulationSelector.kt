/*
 * Supplies a formulation selector that routes every instance to the fallback formulation,
 * reporting zero confidence and usedFallback true.
 */
package fr.selsalin.dostuff.data.optimize

internal object FallbackFormulationSelector : FormulationSelector {
    /**
     * Ignores the features and always returns the fallback formulation.
     */
    override fun select(features: CpSatInstanceFeatures): FormulationSelection = FormulationSelection(
        CpSatFormulations.fallback,
        selectorId = "fallback-only-v1",
        reason = "No out-of-sample validated routing rule is installed",
        confidencePermille = 0,
        usedFallback = true,
    )
}
