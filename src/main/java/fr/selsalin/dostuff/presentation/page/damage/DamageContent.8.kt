package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.template.TopBar
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Hypotheses pane of the damage screen: a top bar, then a labelled melee/ranged selector.
@Composable
private fun HypothesesPane(state: DamageUiState, onAction: (DamageAction) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        TopBar { AppText(text = "Hypothèses") }
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = panePadding, end = panePadding, bottom = AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppText(text = "Portée", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
            // Options run true then false, so Mêlée is listed before Tir. The change callback is
            // remembered per onAction, so it stays the same instance across recompositions until
            // onAction changes. The label lambda captures nothing and needs no key.
            SegmentedControl(
                options = listOf(true, false),
                selected = state.isMelee,
                onSelectedChange = remember(onAction) { { value: Boolean -> onAction(DamageAction.HypothesesChanged.SetMelee(value)) } },
                label = remember { { value: Boolean -> if (value) "Mêlée" else "Tir" } },
            )
        }
    }
}
