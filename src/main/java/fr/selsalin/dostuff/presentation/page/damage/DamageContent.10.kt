package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fr.selsalin.dostuff.designsystem.molecule.SourceCard
import fr.selsalin.dostuff.designsystem.molecule.SourceCardWidth
import fr.selsalin.dostuff.designsystem.theme.Spacing

// Lays out the source cards of the damage page in a grid, grouped by origin.
@Composable
private fun BoxWithConstraintsScope.sourcesGridContent(
    state: DamageUiState,
    scaleMax: Int,
    spacing: Spacing,
    onAction: (DamageAction) -> Unit,
) {
    val availableWidth = maxWidth
    val cardWidth = SourceCardWidth
    // The gap is added to the width because n cards need only n−1 gaps. For example, 600dp wide
    // with 180dp cards and a 16dp gap gives 616 / 196 = 3.14, so 3 columns.
    val gap = spacing.medium
    // As many cards as fit in the width, at least one per row.
    val columns = ((availableWidth + gap) / (cardWidth + gap)).toInt().coerceAtLeast(1)

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        // Groups appear in enum declaration order. Empty groups get no heading and no rows.
        SourceOrigin.entries.forEach { origin ->
            val sources = state.sourcesOf(origin)
            if (sources.isNotEmpty()) {
                if (state.hasSeveralRuns) SourcesRunHeading(DamageLabels.originLabel(origin), Dp.Hairline)
                sources.chunked(columns).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every card and filler spacer has weight 1, so each cell gets an equal
                        // share of the row and may be wider than the card width.
                        row.forEach { source ->
                            SourceCard(
                                state = DamageLabels.card(source, state.order, state.actionPoints, scaleMax),
                                onClick = remember(onAction, source) {
                                    {
                                        // Remembered per onAction and source, so the card keeps
                                        // the same click lambda across recompositions.
                                        onAction(DamageAction.SelectSource(source.key))
                                    }
                                },
                                onExtraSourceToggle = {},
                                modifier = Modifier.weight(1f),
                                spellIcon = state.iconOf(source),
                                elementIcons = source.report.normal.byElement.keys.map(state.elementIcons::get),
                                isSelected = source.key == state.selected?.key,
                            )
                        }
                        // Cases vides pour conserver une grille alignée sur la dernière
                        // ligne d'un run.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
