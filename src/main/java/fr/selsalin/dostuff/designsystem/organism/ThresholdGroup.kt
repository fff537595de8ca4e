/*
 * Pairs a title with its ThresholdOption entries, which are kept in list order.
 */
package fr.selsalin.dostuff.designsystem.organism

data class ThresholdGroup(
    val title: String,
    val options: List<ThresholdOption>,
)
