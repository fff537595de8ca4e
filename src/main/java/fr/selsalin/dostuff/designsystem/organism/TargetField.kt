/*
 * Labelled integer field whose value may be null, kept alongside an assumed value and an IntRange.
 */
package fr.selsalin.dostuff.designsystem.organism

data class TargetField(
    val key: Int,
    val value: Int?,
    val assumed: Int,
    val range: IntRange,
    val label: String,
)
