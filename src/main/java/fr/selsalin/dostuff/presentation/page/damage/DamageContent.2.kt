package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.template.BuilderLayout
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
fun DamageContent(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Arguments are positional, so their order must match BuilderLayout's parameters. The last one
    // is true only in LIST view.
    BuilderLayout(
        { PageMenu(state, onAction) },
        { DamageSources(state, onAction) },
        { BuilderFilters() },
        false,
        modifier,
        { BuilderDiff(state, onUndo = { onAction(DamageAction.Undo) }) },
        { DamageStats(state, onAction) },
        { DamageTargets(state, onAction) },
        { DamageResults(state, onAction) },
        state.view == SourceView.LIST,
    )
}

@Composable
private fun PageMenu(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Source controls sit in the menu row only in GRID view.
        if (state.view == SourceView.GRID) SourceControls(state, onAction)
        AppText("Dégâts", style = AppTheme.typography.titleMedium, maxLines = 1)
        // Recomputed only when these three fields change. A change to any other field that
        // selectedBuildOption reads will not show until one of them changes.
        val selectedOption = remember(state.build, state.buildName, state.savedBuildId) {
            DamageLabels.selectedBuildOption(state)
        }
        // Same for options: only savedBuilds and buildQuery trigger a rebuild.
        val buildOptions = remember(state.savedBuilds, state.buildQuery) {
            DamageLabels.toBuildOptions(state)
        }
        // The select may be narrower than its share, so the title keeps its width. Its callbacks
        // keep the same identity while onAction does.
        SearchableSelect(
            label = "Build",
            selected = selectedOption,
            placeholder = "Choisir un build",
            options = buildOptions,
            query = state.buildQuery,
            onQueryChange = remember(onAction) { { q -> onAction(DamageAction.SetBuildQuery(q)) } },
            onSelect = remember(onAction) { { id -> onAction(DamageAction.PickBuild(id)) } },
            searchPlaceholder = "Rechercher un build",
            emptyText = "Aucun build ne correspond",
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
