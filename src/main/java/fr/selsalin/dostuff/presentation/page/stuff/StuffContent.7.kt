package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppTextField
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Keyed on savedBuildId alone, so a new savedBuildName under the same id does not overwrite what
 * the user typed.
 */
@Composable
private fun BoardMenu(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    // Le nom édité est local ; on se resynchronise quand un autre stuff est chargé.
    var name by remember(state.savedBuildId) { mutableStateOf(state.savedBuildName) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keystrokes change only the local name; no action is dispatched while typing.
        AppTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.weight(1f),
            label = "Nom du stuff",
        )
        // The typed name reaches onAction only through SaveBuild; state.isSaved picks the update
        // or add label and icon.
        AppButton(
            text = if (state.isSaved) "Enregistrer" else "Ajouter",
            onClick = { onAction(StuffAction.SaveBuild(name)) },
            leadingIcon = if (state.isSaved) AppIcons.check else AppIcons.add,
        )
        AppSecondaryButton(
            text = "Vider",
            onClick = { onAction(StuffAction.ClearEquipment) },
            leadingIcon = AppIcons.close,
        )
        AppSecondaryButton(
            text = "Réinitialiser",
            onClick = { onAction(StuffAction.ResetBuild) },
            leadingIcon = AppIcons.refresh,
        )
        // Delete is shown only for an already saved build, so DeleteBuild is never sent from an
        // unsaved board.
        if (state.isSaved) {
            AppSecondaryButton(
                text = "Supprimer",
                onClick = { onAction(StuffAction.DeleteBuild) },
                leadingIcon = AppIcons.delete,
            )
        }
    }
}
