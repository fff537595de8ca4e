package fr.selsalin.dostuff.domain.model.figure

/**
 * Maps a parent display's animation to the animation label to play for a sub-entity. The label is looked up
 * among the animations available on the child, by ordered strategies (the parent label without its variant
 * marker, then root and direction candidates, then the same candidates for the opposite direction mirrored
 * horizontally, then the first available). [mirrored] tells whether the label must be mirrored horizontally.
 */
class FigureChildAnimation(val name: String, val mirrored: Boolean) {
    companion object {
        /** The explosive (Explo+number) / combat (Combat+number) variant marker of an animation label. */
        private val VARIANT = Regex("(Explo|Combat)\\d+")

        /** The opposite of a direction; directions absent from this map have no opposite. */
        private val OPPOSITES = mapOf(0 to 4, 1 to 3, 3 to 1, 4 to 0, 5 to 7, 7 to 5)

        fun resolve(available: Collection<String>, parentAnimation: String): FigureChildAnimation? {
            // The parent animation without its variant marker exists as is on the child.
            val stripped = VARIANT.replaceFirst(parentAnimation, "")
            // Only the first marker is removed: "RunCombat3_1" becomes "Run_1".
            if (stripped in available) return FigureChildAnimation(stripped, false)
            // The parent label decomposes into root _ direction, with the direction as the last segment.
            val sep = parentAnimation.lastIndexOf('_')
            // Without an underscore the label yields null, even when the child has animations.
            if (sep == -1) return null
            // The root comes from the unstripped label, so it keeps any variant marker.
            val root = parentAnimation.substring(0, sep)
            val dir = parentAnimation.substring(sep + 1)
            val clip = candidate(available, root, dir)
            if (clip != null) return FigureChildAnimation(clip, false)
            // No candidate for this direction: try the opposite direction, mirrored.
            if (dir.isNotEmpty() && dir.all { it.isDigit() })
                // Directions 2 and 6, and non-numeric suffixes, skip the mirrored fallback.
                OPPOSITES[dir.toInt()]?.let { candidate(available, root, it.toString()) }
                    ?.let { return FigureChildAnimation(it, true) }
            // This last resort ignores direction.
            available.firstOrNull()?.let { return FigureChildAnimation(it, false) }
            return null
        }

        /**
         * Order sets priority: the root's Explo0 form before the plain root, then stances, then
         * FX.
         */
        private fun candidate(available: Collection<String>, root: String, dir: String): String? = listOf(
            "${root}Explo0_$dir",
            "${root}_$dir",
            "AnimStatiqueExplo0_$dir",
            "AnimStatique_$dir",
            "FX_$dir",
        ).firstOrNull { it in available }
    }
}
