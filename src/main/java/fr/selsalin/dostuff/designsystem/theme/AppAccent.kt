package fr.selsalin.dostuff.designsystem.theme

/**
 * The available accent hues.
 */
enum class AppAccent { Blue, Violet, Emerald, Amber, Rose }
