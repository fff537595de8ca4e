/*
 * Lists the two window control modes, COMPOSE_DRAWN and SYSTEM.
 */
package fr.selsalin.dostuff.window

enum class WindowControlsMode {
    COMPOSE_DRAWN,
    SYSTEM
}
