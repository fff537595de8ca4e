package fr.selsalin.dostuff.designsystem.organism

/**
 * One effect line of a report, ready to draw.
 */
data class ReportLine(
    val id: Int,
    val glyphId: Int,
    val wording: String,
    val roll: String,
    val normal: String,
    val critical: String? = null,
    val note: String? = null,
    val isUnsupported: Boolean = false,
    val isExpandable: Boolean = false,
)
