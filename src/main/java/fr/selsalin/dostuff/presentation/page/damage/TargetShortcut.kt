package fr.selsalin.dostuff.presentation.page.damage

/** Predefined targets that can be picked directly. */
enum class TargetShortcut { LIKE_ME, ORDINARY_PLAYER, RESISTANT_PLAYER, MONSTER }
