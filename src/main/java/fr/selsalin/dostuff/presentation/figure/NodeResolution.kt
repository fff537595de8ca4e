package fr.selsalin.dostuff.presentation.figure

/**
 * What resolving one node reports.
 *
 * @property found Whether the node was found.
 * @property part The prepared part, or `null` when there is none.
 * @property isCustomised Whether the node is customised.
 * @property carried The carried value for this node, or `null` when there is none.
 */
internal class NodeResolution(
    val found: Boolean,
    val part: PreparedPart?,
    val isCustomised: Boolean,
    val carried: String?,
)
