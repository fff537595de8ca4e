/*
 * A display-ready ranked row where iconId may be null and isEmpty defaults to false when omitted.
 */
package fr.selsalin.dostuff.designsystem.organism

data class GapRowModel(
    val key: String,
    val rank: String,
    val name: String,
    val slot: String,
    val iconId: Int?,
    val scoreText: String,
    val tone: GapTone,
    val isEmpty: Boolean = false,
)
