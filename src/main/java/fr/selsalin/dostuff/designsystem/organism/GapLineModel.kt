/*
 * Display-ready values for one characteristic line: text fields arrive preformatted, while fill
 * stays a Float.
 */
package fr.selsalin.dostuff.designsystem.organism

data class GapLineModel(
    val characteristicId: Int,
    val label: String,
    val tag: String?,
    val tagTone: GapTone,
    val actual: String,
    val perfect: String,
    val fill: Float,
    val delta: String,
    val weight: String,
    val tone: GapTone,
)
