package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Scrollable filter panel: profession picker, levels, current XP, optimisation
 * switches and harvest limits, with a scrollbar pinned to the right edge.
 */
@Composable
private fun Controls(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // One scroll state drives the column, the veil and the scrollbar, so all three stay in sync.
    val scrollState = rememberScrollState()
    Box(modifier = Modifier.fillMaxSize()) {
        // Modifier order matters: padding comes after verticalScroll, so it lies inside the
        // scrolled content and scrolls with it rather than insetting the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .scrollVeil(scrollState)
                .verticalScroll(scrollState)
                .padding(AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        ) {
            // Callbacks are wrapped in remember(onAction) so the same lambda instance is passed on
            // each recomposition until onAction itself changes.
            SearchableSelect(
                "M\u00e9tier",
                XpMetierLabels.selection(state),
                "Choisis un m\u00e9tier",
                XpMetierLabels.professionOptions(state),
                state.professionQuery,
                remember(onAction) { { query: String -> onAction(XpMetierAction.ProfessionQuery(query)) } },
                remember(onAction) { { id: String -> onAction(XpMetierAction.SelectProfession(id)) } },
                searchPlaceholder = "Rechercher un m\u00e9tier",
                emptyText = "Aucun m\u00e9tier",
                searchable = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
                // Equal weights split the row into two halves of the same width.
                FilterGroup("Niveau actuel", Modifier.weight(1f)) {
                    CurrentLevelField(state, onAction)
                }
                FilterGroup("Niveau vis\u00e9", Modifier.weight(1f)) {
                    TargetLevelField(state, onAction)
                }
            }
            FilterGroup("XP actuel") {
                CurrentXpField(state, onAction)
            }
            FilterGroup("Optimiser") {
                OptimizeField(state, onAction)
            }
            Column {
                LabeledSwitch(
                    "Tenir compte des prix",
                    state.usePrices,
                    remember(onAction) { { checked: Boolean -> onAction(XpMetierAction.UsePrices(checked)) } },
                    icon = AppIcons.prices,
                    description = "Classe les crafts par co\u00fbt. Sans prix, seule la vitesse compte.",
                )
                // This switch can only be changed while prices are used. Turning prices off leaves
                // reliableOnly as it was in state.
                LabeledSwitch(
                    "Relev\u00e9s fiables uniquement",
                    state.reliableOnly,
                    remember(onAction) { { checked: Boolean -> onAction(XpMetierAction.ReliableOnly(checked)) } },
                    description = "Ignore le prix moyen, moins fiable, et n'utilise que tes relev\u00e9s d'h\u00f4tel des ventes.",
                    enabled = state.usePrices,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
                FilterGroup("Pods disponibles", Modifier.weight(1f)) {
                    AvailablePodsField(state, onAction)
                }
                FilterGroup("Relever au-del\u00e0 de (jours)", Modifier.weight(1f)) {
                    HarvestAfterDaysField(state, onAction)
                }
            }
            FilterGroup("Max par ressource") {
                MaxPerResourceField(state, onAction)
            }
        }
        // The scrollbar is a sibling of the column inside the Box, not a child of it, so it stays
        // pinned to the right edge instead of scrolling away.
        AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
