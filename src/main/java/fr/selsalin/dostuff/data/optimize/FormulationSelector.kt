/*
 * Contract turning one instance's features into a single FormulationSelection result.
 */
package fr.selsalin.dostuff.data.optimize

interface FormulationSelector {
    fun select(features: CpSatInstanceFeatures): FormulationSelection
}
