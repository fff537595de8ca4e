/*
 * Records which formulation a selector chose, why, and how confidently.
 */
package fr.selsalin.dostuff.data.optimize

data class FormulationSelection(
    val formulation: CpSatFormulation,
    val selectorId: String,
    val reason: String,
    val confidencePermille: Int,
    val usedFallback: Boolean,
) {
    init {
        require(confidencePermille in 0..1000)
        // Rejects any formulation not listed in CpSatFormulations.all.
        require(formulation in CpSatFormulations.all) { "A selector returned an unregistered formulation" }
    }
}
