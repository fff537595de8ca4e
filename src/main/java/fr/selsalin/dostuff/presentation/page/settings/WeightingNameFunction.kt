/*
 * Wraps SettingsLabels as a function value, so callers needing an ObjectiveWeighting-to-text
 * mapping can take it directly.
 */
package fr.selsalin.dostuff.presentation.page.settings

import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeighting

/** Resolves an optimization weighting name. */
internal class WeightingNameFunction(
    private val labels: SettingsLabels,
) : (ObjectiveWeighting) -> String {
    /**
     * Each call asks SettingsLabels afresh, as no name is cached here.
     */
    override fun invoke(weighting: ObjectiveWeighting): String = labels.weightingName(weighting)
}
