package fr.selsalin.dostuff.presentation.page.damage

/** How the ranked list is ordered. */
enum class SourceOrder { EXPECTATION, PER_ACTION_POINT, ACTION_POINT_COST, NAME }
