package fr.selsalin.dostuff.presentation.page.settings

/**
 * Settings navigation families.
 */
enum class SettingsFamily {
    /** Game data options. */
    GAME_DATA,
    /** Calculator options. */
    CALCULATOR,
    /** Advanced application options and actions. */
    ADVANCED,
}
