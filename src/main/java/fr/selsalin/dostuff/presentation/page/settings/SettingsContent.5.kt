package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.molecule.SettingRow
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.CalculatorDefaults

// Calculator section of the settings screen: the defaults a new request starts from.
@Composable
private fun CalculatorFamily(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
) {
    val defaults = state.calculator

    // Every control below sends a whole CalculatorDefaults built from this snapshot, so each
    // change replaces the full set of defaults rather than a single field.
    val apply = remember(onAction) { { changed: CalculatorDefaults ->
        onAction(SettingsAction.CalculatorDefaultsChanged(changed))
    }}

    Column(modifier = Modifier.fillMaxWidth()) {
        SettingRow(
            title = "Poids d'une statistique ajoutée",
            description = "Le poids que porte une statistique au moment où elle rejoint un objectif pondéré. Une ligne déjà à l'écran n'est jamais réécrite : changer ce réglage n'agit que sur les suivantes.",
            icon = AppIcons.weight,
            content = { weightContent(defaults, apply) },
        )

        // This note explains the weight row above it. Square-rooting prices of 1 : 100 : 1000
        // gives 1 : 10 : about 31.6, which the text rounds to thirty-two.
        AppText(
            text = "Le forgeron facture un point de PA cent fois un point de Force et mille fois un point d'initiative. « FM fidèle » reprend ces prix tels quels, ce qui rend une petite ligne invisible à côté d'une grande ; « FM adoucie » en prend la racine carrée, ce qui garde l'ordre et ramène l'écart à trente-deux.",
            modifier = Modifier.padding(horizontal = AppTheme.spacing.medium),
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
        )
        AppDivider(modifier = Modifier.padding(top = AppTheme.spacing.small))

        SettingRow(
            title = "Stratégie",
            description = "Celle qu'une requête neuve emploie, changeable ensuite sur la page. La pondérée maximise une somme ; la lexicographique traite les lignes dans l'ordre, chacune sous l'optimum des précédentes.",
            icon = AppIcons.objective,
            content = { strategyContent(defaults, apply) },
        )

        SettingRow(
            title = "Points d'action exigés",
            description = "Le plancher qu'une requête neuve porte déjà en PA. Zéro n'exige rien, et la valeur reste modifiable requête par requête sur la page du calculateur.",
            icon = AppIcons.actionPoints,
            content = { actionPointsContent(defaults, apply) },
        )

        SettingRow(
            title = "Points de mouvement exigés",
            description = "Le plancher qu'une requête neuve porte déjà en PM, dans les mêmes termes que la ligne au-dessus.",
            icon = AppIcons.movementPoints,
            content = { movementPointsContent(defaults, apply) },
        )

        // Keyed on defaults as well as apply, because the lambda copies defaults. If it kept an
        // older snapshot, toggling this switch would send stale values for every other field.
        LabeledSwitch(
            label = "Hypothèses externes supposées satisfaites",
            checked = defaults.assumeExternalSatisfied,
            onCheckedChange = remember(apply, defaults) { { checked: Boolean ->
                apply(defaults.copy(assumeExternalSatisfied = checked))
            }},
            icon = AppIcons.help,
            description = "Ce qu'une requête neuve suppose. Quêtes, métiers, alignement, dates : les conditions que le stuff ne décide pas. Décocher revient à s'interdire les objets qui les exigent.",
        )

        LabeledSwitch(
            label = "Autoriser les substituts",
            checked = defaults.allowSubstitutes,
            onCheckedChange = remember(apply, defaults) { { checked: Boolean ->
                apply(defaults.copy(allowSubstitutes = checked))
            }},
            icon = AppIcons.substitute,
            description = "Activé par défaut. Dommages critiques, Puissance Pièges et Dommages Pièges restent décochés : vous choisissez leurs conditions d'utilisation dans le calculateur. La Puissance est toujours comptée. Ces choix concernent les objectifs et minimums de caractéristiques, jamais les dégâts réels ni les conditions d'équipement.",
        )

        // Goes through withForgeEnabled instead of copy, so whatever that method does to the forge
        // settings applies here.
        LabeledSwitch(
            label = "Forger les objets choisis",
            checked = defaults.forge.isEnabled,
            onCheckedChange = remember(apply, defaults) { { checked: Boolean ->
                apply(defaults.withForgeEnabled(checked))
            }},
            icon = AppIcons.forge,
            description = "Ce qu'une requête neuve autorise. Le solveur choisit alors les objets et leurs forges en même temps, dans le budget choisi par objet, jusqu'à 101 poids. Après les objectifs demandés, les statistiques complémentaires sont maximisées. La preuve reste exacte, mais peut prendre sensiblement plus de temps.",
        )

        // Only editable while forging is on. The budget stays in the defaults when the row is
        // disabled.
        SettingRow(
            title = "Budget de forge par objet",
            description = "Plafond d'over/exo des nouvelles recherches. Ce poids n'est pas une probabilité ni un prix.",
            icon = AppIcons.forge,
            enabled = defaults.forge.isEnabled,
            content = { forgeBudgetContent(defaults, apply) },
        )

        AppDivider()

        // Unlike the rows above, this setting also applies to the current request, not only to new
        // ones.
        SettingRow(
            title = "Recherches en parallèle",
            description = "Combien de recherches le solveur mène en même temps, sur cette requête et sur toutes les suivantes. Cela change le temps que la preuve met à se fermer, jamais la réponse : quel que soit le nombre, l'optimum démontré est le même. Plus haut va plus vite et chauffe plus.",
            icon = AppIcons.processor,
            content = { parallelContent(defaults, apply) },
        )

        // The description depends on state.machineMemory, so memoryContent receives the whole
        // state rather than just the defaults.
        SettingRow(
            title = "Mémoire maximale d'une recherche",
            description = SettingsLabels.memoryCeilingDescription(state.machineMemory),
            icon = AppIcons.machine,
            content = { memoryContent(defaults, state, apply) },
        )
    }
}
