/*
 * Wraps the label lookup as a function value that turns a rule violation into its note text.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.model.build.EquipmentRuleViolation

internal class EquipmentRuleNoteFunction(
    private val labels: StuffLabels,
) : (EquipmentRuleViolation) -> String {
    /**
     * Each call delegates to labels.equipmentRuleNote and returns its text unchanged.
     */
    override fun invoke(violation: EquipmentRuleViolation): String =
        labels.equipmentRuleNote(violation)
}
