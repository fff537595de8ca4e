package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Request pane: a scrollable list of request sections, a divider and the footer.
@Composable
private fun RequestPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // This one scroll state drives the veil, the scrolling and the scrollbar, so all three stay in
    // step.
    val scrollState = rememberScrollState()
    Column(modifier.fillMaxHeight()) {
        // weight(1f) gives the scroll area only the height left after the divider and footer, so
        // the footer stays pinned at the bottom instead of being pushed off screen.
        Box(Modifier.weight(1f)) {
            // The veil comes before verticalScroll, so it stays with the visible area; the padding
            // comes after, so it scrolls with the sections.
            Column(
                Modifier.fillMaxSize().scrollVeil(scrollState).verticalScroll(scrollState)
                    .padding(vertical = AppTheme.spacing.medium),
            ) {
                RequestSection(
                    "Personnage",
                    CalculatorLabels.characterSummary(state.characterClass.label, state.level),
                ) { CharacterSection(state, onAction) }

                RequestSection(
                    "Objectif \u00e0 maximiser",
                    CalculatorLabels.objectiveCount(state.objective.size, state.strategy),
                ) { ObjectiveSection(state, onAction) }

                RequestSection(
                    "Contraintes minimales",
                    CalculatorLabels.minimumCount(state.minimums.size),
                ) { MinimumsSection(state, onAction) }

                RequestSection("Objets bannis", state.bannedItemIds.size.toString()) {
                    BannedItemsSection(state, onAction)
                }

                RequestSection(
                    "Sorts ou arme \u00e0 maximiser",
                    "Exp\u00e9rimental",
                    countColor = AppTheme.colors.warning
                ) { SpellsSection(state, onAction) }

                RequestSection(
                    "Forgemagie",
                    if (state.forge.isEnabled) "budget par objet" else "d\u00e9sactiv\u00e9e"
                ) { ForgeSection(state, onAction) }

                RequestSection("Transcendance", "Exp\u00e9rimental", countColor = AppTheme.colors.warning) {
                    TranscendenceSection(state, onAction)
                }

                RequestSection(
                    "Substituts",
                    CalculatorLabels.substituteCount(
                        state.allowSubstitutes,
                        state.substitutions.size
                    )
                ) { SubstitutesSection(state, onAction) }

                // Excluded external items do not count towards the shown total.
                RequestSection(
                    "Hypoth\u00e8ses externes",
                    CalculatorLabels.assumptionCount(
                        state.assumeExternal,
                        state.externalItems.count { !it.isExcluded }
                    ),
                    isLast = true
                ) { AssumptionsSection(state, onAction) }
            }

            // The scrollbar is placed after the column in the same Box, so it draws over the
            // content at the right edge.
            AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
        AppDivider()
        RequestFooter(state, onAction)
    }
}
