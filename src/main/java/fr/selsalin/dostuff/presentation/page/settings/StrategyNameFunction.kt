/*
 * Wraps SettingsLabels as a function value, so callers needing an ObjectiveStrategy-to-text
 * mapping can take it directly.
 */
package fr.selsalin.dostuff.presentation.page.settings

import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy

/** Resolves an optimization strategy name. */
internal class StrategyNameFunction(
    private val labels: SettingsLabels,
) : (ObjectiveStrategy) -> String {
    override fun invoke(strategy: ObjectiveStrategy): String = labels.strategyName(strategy)
}
