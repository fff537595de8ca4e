package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.DamageReportPanel
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun SourcesGrid(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    val spacing = AppTheme.spacing
    val sources = state.sources

    // This is recomputed only when the sources list changes, not on every selection.
    val scaleMax = remember(sources) {
        DamageLabels.scaleOf(state.sources)
    }

    if (state.sources.isEmpty()) {
        StatusMessage(
            text = if (state.hasSpells) {
                "Ce build ne porte aucune arme et aucun sort n'a été trouvé pour sa classe."
            } else {
                "Le cache a été rempli avant que les sorts n'y soient écrits. " +
                    "Relance la synchronisation de l'encyclopédie."
            },
            tone = StatusTone.Warning,
            title = if (state.hasSpells) null else "Aucun sort dans le cache",
        )
        // The early return is required: maxOf below throws on an empty sequence.
        return
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // As many columns as fit between the smallest and the largest tile width.
        val minTile = 150.dp
        val maxTile = 240.dp
        // With spacing.large at 16.dp and a 600.dp width, wanted is 616 / 166 = 3, capacity is 616
        // / 256 = 2 + 1 = 3, so columns is 3.
        val wanted = ((maxWidth + spacing.large) / (minTile + spacing.large)).toInt()
        val capacity = ((maxWidth + spacing.large) / (maxTile + spacing.large)).toInt() + 1
        // columns is at least 1, even when the width is below minTile.
        val columns = wanted.coerceIn(1, capacity)

        // All rows share the height given by the widest row.
        val maxRowTiles = (state.sources.indices step columns).maxOf { row ->
            state.sources.drop(row).take(columns).map { entry ->
                DamageLabels.tileWideness(entry)
            }.sum()
        }
        // The height is one unit of wideness in the widest row, so a wideness-1 tile there is
        // square. With 600.dp, 3 columns, 16.dp gaps and maxRowTiles 4, each tile is 568 / 4 =
        // 142.dp tall.
        val tileHeight = (maxWidth - spacing.large * (columns - 1)) / maxRowTiles

        Column(verticalArrangement = Arrangement.spacedBy(spacing.large)) {
            (state.sources.indices step columns).forEach { rowStart ->
                val rowEnd = minOf(rowStart + columns, state.sources.size)
                // rowEnd stops the last row at the end of the list.
                val rowSources = state.sources.subList(rowStart, rowEnd)
                AppEntranceGroup(modifier = Modifier.fillMaxWidth()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing.large)) {
                        rowSources.forEach { entry ->
                            val selected = entry.source == state.selected?.source
                            SourceTile(
                                entry = entry,
                                selected = selected,
                                scaleMax = scaleMax,
                                iconKey = DamageLabels.iconKey(entry),
                                iconUrls = state.iconsOf(entry),
                                spellType = entry.spell.resolved()?.spellType,
                                modifier = Modifier
                                    .weight(DamageLabels.tileWideness(entry))
                                    .tileHeight(tileHeight),
                            ) {
                                onAction(DamageAction.SourceSelect(entry))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChooseInvitation() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppTheme.spacing.section),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no description because the title below carries its meaning.
        AppIcon(
            icon = AppIcons.damage,
            contentDescription = null,
            size = AppTheme.spacing.large,
            tint = AppTheme.colors.contentSubtle,
        )

        AppText(
            "Choisis un build à mesurer",
            style = AppTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
        )

        AppText(
            "La page dira ce qu'il tape, arme par arme et sort par sort. " +
                "Le sélecteur en haut garde la main ensuite.",
            color = AppTheme.colors.contentSubtle,
            style = AppTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun Report(
    entry: AnalysedSource,
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    DamageReportPanel(
        report = DamageLabels.report(
            source = entry,
            actionPoints = state.actionPoints,
            isAverage = state.isBeforeMitigation,
            templates = state.effectTemplates,
        ),
        iconUrls = state.iconsOf(entry),
        glyphs = DamageLabels.glyphs(
            state.elementIcons,
            state.characteristicIcons,
        ),
        onPointsChange = {},
    ) {
        AppOutlinedButton(
            text = "Fermer",
            onClick = { onAction(DamageAction.SourceSelect(entry)) },
        )
    }
}

private fun Modifier.tileHeight(value: Dp): Modifier = height(value)
