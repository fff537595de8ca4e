package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.organism.CharacteristicSheet
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels

// Sheet title and the characteristic sheets of the calculator screen. With ownScroll the column
// scrolls by itself, under a scroll veil and with a scrollbar on its end side.
@Composable
private fun SheetColumn(
    state: CalculatorUiState,
    stats: BuildStats,
    modifier: Modifier = Modifier,
    ownScroll: Boolean = true,
) {
    val scroll = rememberScrollState()
    Box(modifier) {
        // The veil comes before verticalScroll so it covers the fixed viewport rather than
        // scrolling with the content. The padding comes after, so it scrolls with the sheets.
        val scrollModifier = if (ownScroll) Modifier.scrollVeil(scroll).verticalScroll(scroll) else Modifier
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(scrollModifier)
                .padding(vertical = AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // The title depends on two things: whether the phase is Proven and whether a search is
            // running.
            AppText(
                text = CalculatorLabels.sheetTitle(
                    proven = state.phase is CalculatorPhase.Proven,
                    loading = state.isSearching,
                ),
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
            // This sheet uses the default categories of toSheet. The next one is limited to
            // COMBAT_CATEGORIES, and both take the same stats and characteristics.
            CharacteristicSheet(
                sheet = StuffLabels.toSheet(stats, null, state.characteristics),
                characteristicIcons = state.characteristicIcons,
                horizontalPadding = AppTheme.spacing.medium,
            )
            CharacteristicSheet(
                sheet = StuffLabels.toSheet(
                    stats,
                    null,
                    state.characteristics,
                    StuffLabels.COMBAT_CATEGORIES,
                ),
                characteristicIcons = state.characteristicIcons,
                horizontalPadding = AppTheme.spacing.medium,
            )
        }
        // The scrollbar shares the column's scroll state, so it only appears when the column
        // scrolls by itself.
        if (ownScroll) {
            AppScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}
