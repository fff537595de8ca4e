package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppProgressIndicator
import fr.selsalin.dostuff.designsystem.molecule.SourceRow
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun SourcesPane(state: DamageUiState, onAction: (DamageAction) -> Unit) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.small),
    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
    horizontalAlignment = Alignment.Start,
  ) {
    // The first matching branch wins, so without a build neither the spinner nor the warning
    // appears.
    when {
      !state.hasBuild -> Unit // aucun build : rien à afficher
      // Checked before the empty case so the empty-sources warning never shows while sources are
      // still loading.
      state.isLoading ->
        Box(
          modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
          contentAlignment = Alignment.Center,
        ) { AppProgressIndicator() }
      state.sources.isEmpty() ->
        Box(
          modifier = Modifier
            .padding(horizontal = panePadding),
        ) {
          // hasSpells separates the two empty causes: only the missing-spells case gets a title
          // and asks for an encyclopedia resync.
          StatusMessage(
            message =
              if (state.hasSpells) {
                "Ce build ne porte aucune arme et aucun sort n'a été trouvé pour sa classe."
              } else {
                "Le cache a été rempli avant que les sorts n'y soient écrits. Relance la synchronisation de l'encyclopédie."
              },
            tone = StatusTone.Warning,
            title = if (state.hasSpells) null else "Aucun sort dans le cache",
          )
        }
      else ->
        SourceOrigin.entries.forEach { origin ->
          val entries = state.sourcesOf(origin)
          // Origins without entries are skipped; groups follow SourceOrigin's declaration order.
          if (entries.isNotEmpty()) {
            // The origin heading appears only with several runs; a single run lists its rows
            // directly.
            if (state.hasSeveralRuns) SourcesRunHeading(
              label = DamageLabels.originLabel(origin),
            )
            // A null selection matches no row, so none is highlighted.
            entries.forEach { entry ->
              SourceRow(
                name = entry.source.name,
                subtitle = entry.subtitle,
                actionPointCost = entry.source.actionPointCost,
                onClick = { onAction(DamageAction.SelectSource(entry.key)) },
                onToggle = {},
                leadingImage = state.iconOf(entry),
                elementImages = entry.report.normal.byElement.keys.map(state.elementIcons::get),
                metric = DamageLabels.metricOf(entry, state.order),
                selected = entry.key == state.selected?.key,
                restriction = entry.restriction,
              )
            }
          }
        }
    }
  }
}
