package fr.selsalin.dostuff.presentation.page.damage

/** Which kind of target is selected: none, a player, or a monster. */
enum class TargetKind { NONE, PLAYER, MONSTER }
