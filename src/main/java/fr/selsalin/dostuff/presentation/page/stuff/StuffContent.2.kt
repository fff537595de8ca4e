package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.PrimaryEditor
import fr.selsalin.dostuff.designsystem.molecule.PrimaryEditorHeader
import fr.selsalin.dostuff.designsystem.organism.CharacteristicSheet
import fr.selsalin.dostuff.designsystem.organism.ForgemagicPanel
import fr.selsalin.dostuff.designsystem.template.TopBar
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic

/**
 * Le panneau feuille : la barre du haut, les caracs primaires (+ Tout parchoter), les forgemagies éditables
 * et la feuille calculée. N'affiche rien tant que les stats ne sont pas calculées.
 */
@Composable
private fun SheetPane(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When stats are null the whole pane is skipped, top bar included, so nothing shows until the
    // first calculation lands.
    val stats = state.stats ?: return
    Column(modifier = modifier.fillMaxWidth()) {
        TopBar(
            title = { sheetPaneLambda1_0(state, onAction) },
        )
        AppDivider()
        Column(
            modifier = Modifier.padding(horizontal = panePadding, vertical = AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // Bandeau points + « Tout parchoter »
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is shown as is; only the colour switches to danger once the build is
                // over budget.
                AppText(
                    text = "${stats.pointsRemaining} points restants",
                    style = AppTheme.typography.titleSmall,
                    color = if (stats.isOverBudget()) AppTheme.colors.danger else AppTheme.colors.accent,
                )
                // The weighted empty box takes the free width and pushes the button to the end of
                // the row.
                Box(Modifier.weight(1f))
                AppSecondaryButton(
                    text = "Tout parchoter",
                    onClick = { onAction(StuffAction.ScrollEverything) },
                )
            }
            PrimaryEditorHeader()
            // One editor per characteristic, in the enum's declaration order.
            PrimaryCharacteristic.entries.forEach { primary ->
                val breakdown = stats.breakdownOf(primary)
                // The next-unit cost depends on the points already allocated to this
                // characteristic, so it updates after each add or remove. Boosted is passed as 100
                // for every characteristic.
                PrimaryEditor(
                    label = StuffLabels.labelOf(primary, state.characteristics),
                    icon = state.characteristicIcons[primary.characteristicId],
                    scrolled = breakdown.scrolled,
                    allocated = breakdown.allocated,
                    boosted = 100,
                    maximumAffordable = state.build.maximumAffordable(primary),
                    costOfNextUnit = primary.pointsForNextUnit(breakdown.allocated),
                    onRemove = { sheetPaneLambda1_1_1_0_0(onAction, primary, it) },
                    onAdd = { sheetPaneLambda1_1_1_1_0(onAction, primary, it) },
                )
            }
        }

        AppDivider()

        Column(Modifier.padding(horizontal = panePadding, vertical = AppTheme.spacing.medium)) {
            ForgemagicPanel(
                entries =
                    remember(state.characteristics, state.build.forgemagic) {
                        // Entries are rebuilt only when the characteristics or the build's
                        // forgemagic change; other state updates reuse the cached list.
                        StuffLabels.toForgemagicEntries(
                            state.characteristics,
                            state.build.forgemagic,
                        )
                    },
                onSetForgemagic = { id, value -> sheetPaneLambda1_2_1_0(onAction, id, value) },
            )
        }
        // Unlike the forgemagic entries, the sheet data is rebuilt on every recomposition of this
        // pane.
        CharacteristicSheet(
            data = StuffLabels.toSheet(stats, state.preview, state.characteristics),
            characteristicIcons = state.characteristicIcons,
            padding = panePadding,
        )
    }
}
