/*
 * Sort direction for the gap list, chosen through JetsAction.SetOrder.
 */
package fr.selsalin.dostuff.presentation.page.jets

enum class GapOrder { WORST_FIRST, BEST_FIRST }
