package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.template.TopBar
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun SourcesHeader(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) = TopBar { sourcesHeaderContent(state, onAction) }

/**
 * Options are all enum entries, so a new SourceOrder or SourceView value appears here
 * automatically, labelled through DamageLabels.
 */
@Composable
private fun SourceControls(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    val spacing = AppTheme.spacing
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onSelected is remembered per onAction, so recomposition reuses the same lambda unless
        // onAction itself changes.
        SegmentedControl(
            options = SourceOrder.entries,
            selected = state.order,
            onSelected = remember(onAction) { { onAction(DamageAction.OnSelectOrder(it)) } },
            label = DamageLabels::orderLabel,
        )
        SegmentedControl(
            options = SourceView.entries,
            selected = state.view,
            onSelected = remember(onAction) { { onAction(DamageAction.OnSelectView(it)) } },
            label = DamageLabels::viewLabel,
            icon = DamageLabels::viewIcon,
        )
    }
}
