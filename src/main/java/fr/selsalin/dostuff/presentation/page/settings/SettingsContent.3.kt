package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.molecule.SettingRow
import fr.selsalin.dostuff.designsystem.theme.AppIcons

// Game data section of the settings screen: catalogue, updates, installation and prices.
@Composable
private fun GameDataFamily(state: SettingsUiState, onAction: (SettingsAction) -> Unit) {
    // Null means game data has not loaded yet. Rows below then show a spinner or fallback text
    // instead of values.
    val gameData = state.gameData
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingRow(
            title = "Catalogue local",
            value = SettingsLabels.catalogueState(state.availability),
            icon = AppIcons.database,
        ) {
            if (state.gameData == null) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }
        // Version and file details exist only once game data has loaded, so these rows are left
        // out until then.
        if (gameData != null) {
            SettingRow(
                title = "Version des données",
                value = SettingsLabels.localVersion(gameData),
                icon = AppIcons.version,
            )
            SettingRow(
                title = "Fichier",
                value = SettingsLabels.catalogueFile(gameData),
                icon = AppIcons.storage,
            ) {
                Text(text = SettingsLabels.catalogueFile(gameData))
            }
        }
        AppDivider()
        // Before game data loads, the row explains what the check does instead of showing a state.
        SettingRow(
            title = "Mise à jour disponible",
            value = gameData?.let(SettingsLabels::updateState)
                ?: "Demande à l'amont quelle version du jeu ses données décrivent. Onze octets ; rien n'est téléchargé et rien n'est remplacé.",
            icon = AppIcons.refresh,
        ) {
            // Disabled until game data has loaded and while a check is running, so repeated taps
            // cannot start a second check.
            TextButton(
                onClick = { onAction(SettingsAction.CheckForUpdate) },
                enabled = state.gameData != null && !state.isCheckingUpdate,
            ) {
                Text(text = "Vérifier")
            }
        }
        // Each outcome sits directly under the row whose button produced it.
        Outcome(state.checkOutcome)
        SettingRow(
            title = "Synchroniser maintenant",
            value = "Relit tout le catalogue depuis DofusDB. Si la synchronisation échoue, les données locales restent celles d'avant et l'application reste utilisable.",
            icon = AppIcons.download,
        ) {
            // Disabled while a synchronization is running, so a second one cannot start on top of
            // it.
            TextButton(
                onClick = { onAction(SettingsAction.SynchronizeRequested) },
                enabled = state.gameData != null && !state.isSynchronizing,
            ) {
                Text(text = "Synchroniser")
            }
        }
        Outcome(state.syncOutcome)
        AppDivider()
        SettingRow(
            title = "Installation de Dofus",
            value = gameData?.let(SettingsLabels::installationState)
                ?: "Recherche de l'installation en cours.",
            icon = AppIcons.game,
        ) {
            if (gameData == null) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }
        SettingRow(
            title = "Extraction des images",
            value = SettingsLabels.bundledArtwork(),
            icon = AppIcons.artwork,
        )
        // The text says "les boutons ci-dessus" and "les options ci-dessous", so this row must
        // stay between the update and sync rows and PricesSection.
        SettingRow(
            title = "Réseau",
            value = "Le catalogue et les calculs restent locaux. Les boutons ci-dessus téléchargent les données volontairement. Les prix peuvent être partagés et reçus selon les options ci-dessous. Les statistiques anonymes, activées par défaut dans « Avancé », envoient aussi la présence de l'application et sa version. L'application vérifie automatiquement les mises à jour du logiciel.",
            icon = AppIcons.offline,
        )
        AppDivider()
        PricesSection(state, onAction)
    }
}
