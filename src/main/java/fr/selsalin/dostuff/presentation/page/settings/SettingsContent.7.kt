/*
 * Renders the settings screen as a row with a family navigation list, a divider and the pane for
 * the selected family. State flows down from SettingsUiState, and every user choice goes back up
 * as a SettingsAction through onAction rather than changing anything locally. The game data family
 * shows whether the catalogue is present and the schema version, and offers buttons to check for
 * updates and to synchronize.
 */
package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.organism.SettingsNav
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
public fun SettingsContent(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
    modifier: Modifier = Modifier,
    updates: (@Composable () -> Unit)? = null,
) {
    AppSurface(modifier) {
        Row(Modifier.fillMaxSize()) {
            // The names are built once without keys, in the same order as SettingsFamily.entries,
            // so a nav index and an enum index point to the same family.
            val familyNames = remember { SettingsFamily.entries.map(SettingsLabels::familyName) }
            val familyIndex = SettingsFamily.entries.indexOf(state.family)
            SettingsNav(
                families = familyNames,
                selectedIndex = familyIndex,
                onSelect = { onAction(SettingsAction.SelectFamily(SettingsFamily.entries[it])) },
            )
            AppVerticalDivider(Modifier.fillMaxHeight())
            // weight(1f) gives the pane all width left after the nav and divider; updates is
            // passed through unchanged.
            FamilyPane(state, onAction, Modifier.weight(1f), updates)
        }
    }
}

// --- Familles de reglages ------------------------------------------------------------------------

@Composable
private fun GameDataFamily(state: SettingsUiState, onAction: (SettingsAction) -> Unit) {
    FamilyScaffold(
        eyebrow = "Données",
        title = "Contenu de l'application",
        descriptor = "Contenu de l'app, des quêtes et des graphes. Mets-les à jour pour avoir les dernières nouveautés.",
    ) {
        SettingRow("Catalogue", "jeu téléchargeable") {
            AppText(
                if (state.hasCatalogue) "présent" else "absent",
                style = AppTheme.typography.bodySmall,
                color = if (state.hasCatalogue) AppTheme.colors.success else AppTheme.colors.contentMuted,
            )
        }
        // Only shown once a game data status is known.
        state.gameData?.let { gameData ->
            SettingRow("Vérification", "comparaison avec la dernière version") {
                AppText("schéma ${gameData.schemaVersion}", style = AppTheme.typography.code)
            }
        }
        SettingRow("Vérifier les mises à jour", "comparer avec la dernière version publiée") {
            // Both buttons are disabled through the shared isBusy flag, while each label only
            // reflects its own operation flag.
            AppSecondaryButton(if (state.isChecking) "…" else "Vérifier", { onAction(SettingsAction.CheckForUpdate) }, enabled = !state.isBusy)
        }
        SettingRow("Mettre à jour le contenu", "télécharger le snapshot et rafraîchir la base") {
            AppSecondaryButton(if (state.isSynchronizing) "En cours…" else "Synchroniser", { onAction(SettingsAction.Synchronize) }, enabled = !state.isBusy)
        }
    }
}
