/*
 * Titled group of TargetLine rows with an optional unit of its own.
 */
package fr.selsalin.dostuff.designsystem.organism

data class TargetGroup(
    val title: String,
    val unit: String?,
    val lines: List<TargetLine>,
)
