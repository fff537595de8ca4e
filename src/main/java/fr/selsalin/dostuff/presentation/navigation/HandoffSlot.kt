package fr.selsalin.dostuff.presentation.navigation

/**
 * Les slots transitoires de composition de build (cf. `BuildHandoff`), un par bac destinataire.
 */
enum class HandoffSlot { TO_STUFF, TO_DAMAGE, TO_CALCULATOR }
