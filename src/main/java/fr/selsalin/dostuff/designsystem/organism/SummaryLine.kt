/*
 * Immutable label and value pair whose emphasis defaults to PLAIN.
 */
package fr.selsalin.dostuff.designsystem.organism

data class SummaryLine(
    val label: String,
    val value: String,
    val emphasis: SummaryEmphasis = SummaryEmphasis.PLAIN,
)
