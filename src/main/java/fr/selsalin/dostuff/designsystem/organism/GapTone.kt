/*
 * Three tones used by every gap model, with NONE meaning neither loss nor gain.
 */
package fr.selsalin.dostuff.designsystem.organism

enum class GapTone { LOSS, GAIN, NONE }
