/*
 * Single labelled row wrapping one TargetField, with an optional unit.
 */
package fr.selsalin.dostuff.designsystem.organism

data class TargetLine(
    val label: String,
    val unit: String?,
    val field: TargetField,
)
