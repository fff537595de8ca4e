/*
 * Screen model that combines a kind selector, a caption, presets, elemental percent and flat rows
 * with an optional overall row, and TargetGroups.
 */
package fr.selsalin.dostuff.designsystem.organism

/**
 * Only kinds, selectedKind and caption are required; every other property defaults to an empty
 * string, an empty list or null.
 */
data class TargetProfileModel(
    val kinds: List<String>,
    val selectedKind: Int,
    val caption: String,
    val presets: List<String> = emptyList(),
    val elementalTitle: String = "",
    val percentHeader: String = "",
    val flatHeader: String = "",
    val elements: List<TargetElementLine> = emptyList(),
    val overall: TargetElementLine? = null,
    val groups: List<TargetGroup> = emptyList(),
)
