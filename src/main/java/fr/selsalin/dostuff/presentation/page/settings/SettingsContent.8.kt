/*
 * Renders the calculator and prices sections of the settings page in Compose, turning each
 * settings change into a SettingsAction passed to onAction rather than changing state here. The
 * calculator editors each copy the current CalculatorDefaults with one field changed and send the
 * whole object through one shared onApply, which wraps it in SetCalculatorDefaults. The server row
 * shows either a searchable dropdown or a read-only label, depending on a flag. Most remembered
 * lambdas are keyed on the callbacks and defaults they capture, so a recomposition with new values
 * rebuilds them instead of applying an outdated copy.
 */
package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.GameDataStatus
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeighting
import fr.selsalin.dostuff.domain.model.prices.GameServer

/** Valeurs par défaut du calculateur : objectif et points d'action. */
@Composable
private fun CalculatorFamilySection(
    defaults: CalculatorDefaults,
    onAction: (SettingsAction) -> Unit,
) {
    // Keyed on onAction so the four editors below get a stable callback; because it replaces the
    // defaults wholesale, every caller must pass a complete CalculatorDefaults, not just the
    // changed field.
    val onApply: (CalculatorDefaults) -> Unit = remember(onAction) {
        { onAction(SettingsAction.SetCalculatorDefaults(it)) }
    }
    SettingsSectionCard(title = "Calculateur") {
        SettingsLine(
            "Objectif",
            "Pondération des caractéristiques et type d'optimisation appliqués aux recherches.",
        )
        CalculatorFamilyWeighting(defaults = defaults, onApply = onApply)
        CalculatorFamilyStrategy(defaults = defaults, onApply = onApply)
        SettingsLine(
            "Points d'action",
            "Minimum par défaut exigé par la recherche ; le plafond se règle sur le tour maximum.",
        )
        CalculatorFamilyMinimumPoints(defaults = defaults, onApply = onApply)
        CalculatorFamilyMaximumPoints(defaults = defaults, onApply = onApply)
    }
}

@Composable
private fun GameDataInstallationText(gameData: GameDataStatus?) {
    // A null gameData and a non-null gameData with no installation both lead to "absente" in the
    // muted color.
    AppText(
        text = if (gameData?.installation != null) "détectée" else "absente",
        style = AppTheme.typography.bodySmall,
        color = if (gameData?.installation != null) AppTheme.colors.success else AppTheme.colors.contentMuted,
    )
}

@Composable
private fun PricesSectionServerRow(
    optionOn: Boolean,
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
) {
    // With optionOn false the server cannot be changed here, and a null gameServer is shown as
    // "Aucun".
    if (optionOn) {
        ServerSelect(
            selected = state.gameServer,
            onSelect = remember(onAction) { { onAction(SettingsAction.SetGameServer(it)) } },
        )
    } else {
        AppText(
            text = state.gameServer?.label ?: "Aucun",
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentSubtle,
        )
    }
}

@Composable
private fun PricesSectionPriceSync(onAction: (SettingsAction) -> Unit, checked: Boolean) {
    // The switch position comes only from checked; toggling just sends SetPriceSync, so it moves
    // once the caller passes the new value back in.
    Switch(
        checked = checked,
        onCheckedChange = { onAction(SettingsAction.SetPriceSync(it)) },
    )
}

@Composable
private fun PricesSectionPriceContribution(onAction: (SettingsAction) -> Unit, checked: Boolean) {
    // Same pattern as the sync switch, emitting SetPriceContribution.
    Switch(
        checked = checked,
        onCheckedChange = { onAction(SettingsAction.SetPriceContribution(it)) },
    )
}

@Composable
private fun PricesSectionBackgroundService(onAction: (SettingsAction) -> Unit, checked: Boolean) {
    // Same pattern, emitting SetBackgroundService.
    Switch(
        checked = checked,
        onCheckedChange = { onAction(SettingsAction.SetBackgroundService(it)) },
    )
}

@Composable
private fun ServerSelect(
    selected: GameServer?,
    onSelect: (GameServer) -> Unit,
) {
    // Seeded from the selected label on first composition only; remember has no key, so a later
    // change to selected does not reset the typed text.
    val query = remember { mutableStateOf(selected?.label.orEmpty()) }
    // Rebuilt only when the query text changes; options hold server ids, and their labels are
    // looked up again through serverOf for display.
    val matches = remember(query.value) {
        SettingsLabels.matchServers(query.value).map { it.id }
    }
    Dropdown(
        value = query.value,
        onValueChange = remember { { text: String -> query.value = text } },
        options = matches,
        optionLabel = { id -> SettingsLabels.serverOf(id)?.label.orEmpty() },
        onOptionSelected = remember(onSelect) {
            { id: String ->
                val server = SettingsLabels.serverOf(id)
                // An id that serverOf cannot resolve is dropped, so onSelect is only called with a
                // real GameServer.
                if (server != null) onSelect(server)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        label = "Votre serveur",
        placeholder = "Rechercher un serveur",
        caption = "Recherchez pour sélectionner votre serveur de jeu.",
    )
}

@Composable
private fun CalculatorFamilyWeighting(
    defaults: CalculatorDefaults,
    onApply: (CalculatorDefaults) -> Unit,
) {
    val weighting = defaults.objectiveWeighting
    // Picking a weighting writes it to both the top-level field and the nested forge defaults, so
    // the two stay equal after this edit.
    SegmentedControl(
        items = ObjectiveWeighting.entries,
        selection = weighting,
        onSelect = remember(onApply, defaults) {
            { picked ->
                onApply(
                    defaults.copy(
                        objectiveWeighting = picked,
                        forge = defaults.forge.copy(objectiveWeighting = picked),
                    ),
                )
            }
        },
        label = remember { SettingsLabels::weightingOf },
    )
}

@Composable
private fun CalculatorFamilyStrategy(
    defaults: CalculatorDefaults,
    onApply: (CalculatorDefaults) -> Unit,
) {
    val strategy = defaults.strategy
    // Unlike weighting, a picked strategy changes only the top-level field and leaves forge
    // untouched.
    SegmentedControl(
        items = ObjectiveStrategy.entries,
        selection = strategy,
        onSelect = remember(onApply, defaults) {
            { picked -> onApply(defaults.copy(strategy = picked)) }
        },
        label = remember { SettingsLabels::strategyOf },
    )
}

/** Points d'action exigés par défaut. */
@Composable
private fun CalculatorFamilyMinimumPoints(
    defaults: CalculatorDefaults,
    onApply: (CalculatorDefaults) -> Unit,
) = StepperField(
    value = defaults.minimumActionPoints,
    onValueChange = remember(onApply, defaults) {
        { points -> onApply(defaults.copy(minimumActionPoints = points)) }
    },
    range = CalculatorDefaults.actionPointRange,
    caption = "Points d'action exigés par défaut",
)

@Composable
private fun CalculatorFamilyMaximumPoints(
    defaults: CalculatorDefaults,
    onApply: (CalculatorDefaults) -> Unit,
) {
    val maximumActionPoints = defaults.maximumActionPoints
    // Uses the same CalculatorDefaults.actionPointRange as the minimum stepper; each edit copies
    // the current defaults and replaces only maximumActionPoints.
    StepperField(
        value = maximumActionPoints,
        onValueChange = remember(onApply, defaults) {
            { points -> onApply(defaults.copy(maximumActionPoints = points)) }
        },
        range = CalculatorDefaults.actionPointRange,
        caption = "Points d'action disponibles à effectuer",
    )
}
