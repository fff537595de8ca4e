/*
 * Declares two fixed encoding values that code can switch on exhaustively.
 */
package fr.selsalin.dostuff.data.optimize

enum class ForgeEncoding {
    CANDIDATE_EXEMPLARS, BOARD_POSITIONS }
