/*
 * Formatted loss, gain and net totals, each with a hint; only net has a tone, and worst or best
 * may be null.
 */
package fr.selsalin.dostuff.designsystem.organism

data class GapSummaryModel(
    val loss: String,
    val lossHint: String,
    val gain: String,
    val gainHint: String,
    val net: String,
    val netTone: GapTone,
    val netHint: String,
    val worst: GapHighlight?,
    val best: GapHighlight?,
)
