/*
 * A formatted entry that GapSummaryModel shows in its nullable worst or best slot.
 */
package fr.selsalin.dostuff.designsystem.organism

data class GapHighlight(
    val key: String,
    val name: String,
    val slot: String,
    val iconId: Int,
    val scoreText: String,
    val tone: GapTone,
)
