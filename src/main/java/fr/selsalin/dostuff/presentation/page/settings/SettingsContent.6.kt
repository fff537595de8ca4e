package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppButtonVariant
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.molecule.SettingRow
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Renders the advanced settings. Every control only sends a SettingsAction through onAction; what
 * is shown changes only when a new state arrives.
 */
@Composable
private fun AdvancedFamily(state: SettingsUiState, onAction: (SettingsAction) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        // The switch shows state.usageStatistics and only reports the new value, so it stays put
        // until the state is updated.
        LabeledSwitch(
            label = "Statistiques anonymes",
            checked = state.usageStatistics,
            onCheckedChange = { onAction(SettingsAction.ChangeUsageStatistics(it)) },
            icon = AppIcons.info,
            description = "Activ\u00e9 par d\u00e9faut. Envoie un identifiant d'installation al\u00e9atoire et la version de Dostuff \u00e0 l'ouverture, puis toutes les 30 secondes, m\u00eame sans collecte de prix. Le m\u00eame identifiant accompagne les prix envoy\u00e9s par l'application ou le collecteur, pour compter les contributions. Il ne d\u00e9crit ni compte, ni personnage, ni machine ; les statistiques ne conservent ni adresse IP ni donn\u00e9es syst\u00e8me ou mat\u00e9rielles. Le service conserve seulement son empreinte pendant 30 jours. D\u00e9sactiver arr\u00eate la pr\u00e9sence et retire ces deux informations des prochains envois de prix, y compris ceux en attente.",
        )
        SettingRow(
            label = "\u00c9cran d'accueil",
            description = "R\u00e9affiche l'\u00e9cran d'information du premier lancement, imm\u00e9diatement et par-dessus l'application. Il se referme avec \u00ab Compris, continuer \u00bb.",
            icon = AppIcons.info,
        ) {
            AppButton(
                onClick = { onAction(SettingsAction.ShowFirstRunExperience) },
                variant = AppButtonVariant.Subtle,
            ) { AppText("Revoir") }
        }
        SettingRow(
            label = "R\u00e9initialiser les r\u00e9glages",
            description = "Ram\u00e8ne chaque r\u00e9glage de cette page \u00e0 sa valeur d'origine, imm\u00e9diatement et sans confirmation. Ne touche ni au catalogue ni aux stuffs enregistr\u00e9s.",
            icon = AppIcons.reset,
        ) {
            AppButton(
                onClick = { onAction(SettingsAction.ResetSettings) },
                variant = AppButtonVariant.Subtle,
            ) { AppText("R\u00e9initialiser") }
        }

        // Read once into a local so the null check below smart-casts it and every row uses the
        // same snapshot.
        val platform = state.platform
        AppDivider()
        // Always shown: without platform data, logFile gets a null path and false instead of the
        // row being hidden.
        SettingRow(
            label = "Journal",
            icon = AppIcons.storage,
            description = SettingsLabels.logFile(platform?.logPath, platform != null),
        )

        // The whole Plateforme section, heading included, is left out while platform is null.
        if (platform != null) {
            AppDivider()
            AppText(
                text = "Plateforme",
                style = AppTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
            )
            // Each Triple is icon, label, value, giving one row in this order. The virtual machine
            // value joins vendor and version with a space, e.g. "A" and "21" give "A 21".
            listOf(
                Triple(AppIcons.machine, "Syst\u00e8me", platform.operatingSystem),
                Triple(AppIcons.runtime, "Machine virtuelle", "${platform.javaVendor} ${platform.javaVersion}"),
                Triple(AppIcons.toolkit, "Bo\u00eete \u00e0 outils", platform.toolkit),
                Triple(AppIcons.session, "Session", platform.sessionType),
                Triple(AppIcons.window, "Barre de titre", platform.windowChromeStrategy),
            ).forEach { (icon, label, value) ->
                SettingRow(label = label, icon = icon) { AppText(value) }
            }
        }
    }
}

@Composable
private fun Outcome(message: String?) {
    // A null message draws nothing, so no padded empty line is left behind.
    if (message == null) return
    AppText(
        text = message,
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
        modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.extraSmall),
    )
}
