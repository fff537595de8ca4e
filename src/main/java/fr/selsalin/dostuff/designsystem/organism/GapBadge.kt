/*
 * One labelled badge with its tone, listed in GapDetailModel.badges.
 */
package fr.selsalin.dostuff.designsystem.organism

/**
 * Generated equality compares both text and tone.
 */
data class GapBadge(val text: String, val tone: GapTone)
