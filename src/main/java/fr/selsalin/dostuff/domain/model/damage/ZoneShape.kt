/*
 * Enumerates area-of-effect shapes as plain constants, with no fields or behavior.
 */
package fr.selsalin.dostuff.domain.model.damage

/** Area-of-effect shape. */
enum class ZoneShape {
    POINT,

    CROSS,

    CARDINAL_CROSS,

    DIAMOND,

    RING,

    SQUARE,

    RECTANGLE,

    LINE,

    PERPENDICULAR_LINE,

    CONE,

    HALF_CIRCLE,

    BOOMERANG,

    FORK,

    WHOLE_MAP,

    /** Shape not recognized. */
    UNKNOWN,
    /**
     * This semicolon closes the constant list, so members could be added after it.
     */
    ;
}
