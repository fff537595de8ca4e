/*
 * One labelled row that pairs a required percent field with an optional flat field.
 */
package fr.selsalin.dostuff.designsystem.organism

data class TargetElementLine(
    val label: String,
    val iconId: Int?,
    val percent: TargetField,
    val flat: TargetField?,
)
