package fr.selsalin.dostuff.domain.model.damage

import fr.selsalin.dostuff.domain.model.Element

/**
 * One effect line's contribution for a comparison sheet.
 *
 * @property effectId The action id.
 * @property nature The line's nature.
 * @property element The element the line strikes, or `null` when it has none.
 * @property rollMinimum The authored roll floor.
 * @property rollMaximum The authored roll ceiling.
 * @property minimum The line's floor contribution.
 * @property maximum The line's ceiling contribution.
 * @property isUnsupported Whether the line is unsupported; `false` by default.
 */
data class LineReport(
    val effectId: Int,
    val nature: LineNature,
    val element: Element?,
    val rollMinimum: Int,
    val rollMaximum: Int,
    val minimum: Int,
    val maximum: Int,
    val isUnsupported: Boolean = false,
)
