package fr.selsalin.dostuff.data.optimize

internal object FallbackFormulationSelector : FormulationSelector {
    /**
     * Ignores the features and always returns the fallback formulation with 1,000 fixed probes.
     */
    override fun select(features: CpSatInstanceFeatures): FormulationSelection = FormulationSelection(
        CpSatFormulations.fallback,
        selectorVersion = "fallback-only-v1",
        reason = "No out-of-sample validated routing rule is installed",
        fixedProbeCount = 1_000,
        measurementWindowIsExpansionWall = true,
    )
}
