/*
 * Names four gap kinds as plain enum constants, with no data or behaviour attached.
 */
package fr.selsalin.dostuff.domain.model.build

enum class GapKind {
    NATURAL,

    EXOTIC,

    RUNE,

    LEVEL,
}
