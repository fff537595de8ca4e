package fr.selsalin.dostuff.data.optimize

/** How value-symmetric ring placements are ordered to prune mirror search. */
enum class SymmetryEncoding {
    /**
     * Adds no ordering, so mirrored placements are all searched.
     */
    NONE,
    ORDER_INTERCHANGEABLE_POSITIONS,
}
