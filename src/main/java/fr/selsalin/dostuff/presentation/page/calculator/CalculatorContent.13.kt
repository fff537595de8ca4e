package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSwitch
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Lays out the assumptions switch and, when external items exist, a toggle button and the list of them.
@Composable
private fun Assumptions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // The weight pushes the switch to the end of the row.
            AppText(
                text = "Quêtes, dates, alignement… suppos\u00e9es satisfaites",
                modifier = Modifier.weight(weight = 1f),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            // The switch shows state.assumeExternal and only dispatches the new value, so it flips
            // only once the state reflects the action.
            AppSwitch(
                checked = state.assumeExternal,
                onCheckedChange = { onAction(CalculatorAction.SetAssumeExternal(it)) },
            )
        }
        if (state.externalItems.isNotEmpty()) {
            // The count covers every external item, excluded ones included. So three items with
            // one switched off still reads "3 items".
            AppSecondaryButton(
                text = "${state.externalItems.size} items concern\u00e9s",
                onClick = { onAction(CalculatorAction.ToggleExternalList) },
                leadingIcon = AppIcons.chevronDown,
            )
        }
        // Only this flag gates the list, and it is independent of the item count. If the items
        // become empty while the flag is still true, nothing renders and the toggle button is
        // hidden too.
        if (state.isExternalListOpen) {
            state.externalItems.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                ) {
                    // The switch is on when the item is included
                    AppSwitch(
                        checked = !item.isExcluded,
                        onCheckedChange = {
                            onAction(CalculatorAction.SetItemExcluded(item.id, !it))
                        },
                    )
                    // The weight gives the name all remaining width, so the detail keeps its
                    // natural size at the row end. Excluded items dim their name to match the
                    // detail.
                    AppText(
                        text = item.name,
                        modifier = Modifier.weight(weight = 1f),
                        style = AppTheme.typography.labelSmall,
                        color = if (item.isExcluded) AppTheme.colors.contentSubtle else AppTheme.colors.content,
                        maxLines = 1,
                    )
                    AppText(
                        text = item.detail,
                        style = AppTheme.typography.labelSmall,
                        color = AppTheme.colors.contentSubtle,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
