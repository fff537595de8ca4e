/*
 * Pairs a card title with its ordered list of summary lines.
 */
package fr.selsalin.dostuff.designsystem.organism

data class SummaryCard(
    val title: String,
    val lines: List<SummaryLine>,
)
