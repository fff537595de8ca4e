/*
 * Builds the settings screen as a family navigation list beside one scrollable pane that shows the
 * rows of the selected family. That family is game data, calculator defaults or advanced options.
 * All input leaves through the single onAction callback as SettingsAction values; the only local
 * state is the server search query and the pane's scroll position. Calculator controls never send
 * a field on its own: each sends a full CalculatorDefaults copy with one field changed. Several
 * rows are hidden, disabled or given fallback text while game data, the game server or platform
 * details are still null, and the background-service rows appear only on Windows.
 */
package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.SettingRow
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.molecule.ValueSlider
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.organism.SettingsNav
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeighting
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.presentation.forge.ForgeBudgetSlider
import fr.selsalin.dostuff.presentation.search.OptionSearch
import fr.selsalin.dostuff.presentation.update.UpdateScreen

/**
 * Entry point of the screen. The updates slot defaults to SettingsUpdateSection, and a caller may
 * pass any other composable to fill the top of the advanced family.
 */
@Composable
fun SettingsContent(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
    modifier: Modifier = Modifier,
    updates: @Composable () -> Unit = { SettingsUpdateSection() },
) {
    // Reports the screen as shown whenever it is displayed before its state is ready.
    LaunchedEffect(state.isReady) {
        // The effect is keyed on isReady, so it reruns only when that flag changes. Entering with
        // isReady false sends Shown once. A later flip to true reruns the effect, but the
        // condition fails and nothing is sent.
        if (!state.isReady) onAction(SettingsAction.Shown)
    }
    AppSurface(
        modifier = modifier.fillMaxSize(),
        color = AppTheme.colors.background,
        shape = RectangleShape,
    ) { settingsContentBox(state, onAction, updates) }
}

/**
 * The family navigation beside the pane of the selected family. The updates slot is handed to
 * FamilyPane unchanged.
 */
@Composable
private fun settingsContentBox(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
    updates: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        // SettingsFamily.entries is fixed for the program's run, so the names are computed once
        // and kept without a key.
        val familyNames = remember { SettingsFamily.entries.map(SettingsLabels::familyName) }
        // state.family is always an entry, so indexOf never returns -1 here.
        val familyIndex = SettingsFamily.entries.indexOf(state.family)
        // The nav reports a position, which is mapped back through SettingsFamily.entries. This
        // depends on the titles being built in that same entry order on the line above.
        SettingsNav(
            titles = familyNames,
            selectedIndex = familyIndex,
            onSelect = { onAction(SettingsAction.SelectFamily(SettingsFamily.entries[it])) },
        )
        AppVerticalDivider(Modifier.fillMaxHeight())
        // weight(1f) gives the pane all the width the nav and divider leave free.
        FamilyPane(state, onAction, Modifier.weight(1f), updates)
    }
}

/** The app-update panel, shown at the top of the advanced family. */
@Composable
fun SettingsUpdateSection() {
    UpdateScreen()
}

/**
 * Owns the single scroll state shared by the column and the overlaid scrollbar, so both always
 * show the same position.
 */
@Composable
private fun FamilyPane(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
    modifier: Modifier = Modifier,
    updates: @Composable () -> Unit,
) {
    // One vertical scroll pane, its content varying by the selected family.
    val scroll = rememberScrollState()
    // Back to the top whenever another family is selected.
    LaunchedEffect(state.family) { scroll.scrollTo(0) }
    // A Box, so the scrollbar can sit over the column's right edge instead of taking its own
    // width.
    Box(modifier = modifier.fillMaxHeight()) {
        // padding comes after verticalScroll, so the margin scrolls with the content instead of
        // framing the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .scrollVeil(scroll)
                .verticalScroll(scroll)
                .padding(AppTheme.spacing.medium),
        ) {
            AppText(
                text = SettingsLabels.familyName(state.family),
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium),
                style = AppTheme.typography.headline,
            )
            AppDivider(modifier = Modifier.padding(vertical = AppTheme.spacing.small))
            // Each SettingsFamily entry has its own branch, so a new entry needs one here.
            when (state.family) {
                SettingsFamily.GAME_DATA -> GameDataFamily(state, onAction)
                SettingsFamily.CALCULATOR -> CalculatorFamily(state, onAction)
                SettingsFamily.ADVANCED -> {
                    // The updates slot is emitted before AdvancedFamily, so its content always
                    // sits above the advanced switches.
                    updates()
                    AdvancedFamily(state, onAction)
                }
            }
        }
        AppScrollbar(
            scrollState = scroll,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

// Game data section of the settings screen: catalogue, updates, installation and prices.
@Composable
private fun GameDataFamily(state: SettingsUiState, onAction: (SettingsAction) -> Unit) {
    // Read once into a local so the null checks below smart-cast it for the version and file rows.
    val gameData = state.gameData
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingRow(
            title = "Catalogue local",
            description = SettingsLabels.catalogueState(state.availability),
            icon = AppIcons.database,
        ) {
            // While the catalogue is not loaded, the row's trailing slot shows a small spinner;
            // once loaded, the slot is empty.
            if (state.gameData == null) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }
        // The version and file rows exist only once game data is loaded, as both labels are read
        // from it.
        if (gameData != null) {
            SettingRow(
                title = "Version des données",
                description = SettingsLabels.localVersion(gameData),
                icon = AppIcons.version,
            )
            SettingRow(
                title = "Fichier",
                description = SettingsLabels.catalogueFile(gameData),
                icon = AppIcons.storage,
            ) {
                Text(text = SettingsLabels.catalogueFile(gameData))
            }
        }
        AppDivider()
        // Before data loads, the description falls back to fixed text, because updateState needs a
        // non-null gameData.
        SettingRow(
            title = "Mise à jour disponible",
            description = gameData?.let(SettingsLabels::updateState)
                ?: "Demande à l'amont quelle version du jeu ses données décrivent. Onze octets ; rien n'est téléchargé et rien n'est remplacé.",
            icon = AppIcons.refresh,
        ) {
            // Disabled while no data is loaded and while a check is running, so a second check
            // cannot start before the first reports.
            TextButton(
                onClick = { onAction(SettingsAction.CheckForUpdate) },
                enabled = state.gameData != null && !state.isChecking,
            ) {
                Text(text = "Vérifier")
            }
        }
        // Shows nothing until a check has produced a message.
        Outcome(state.checkOutcome)
        SettingRow(
            title = "Synchroniser maintenant",
            description = "Relit tout le catalogue depuis DofusDB. Si la synchronisation échoue, les données locales restent celles d'avant et l'application reste utilisable.",
            icon = AppIcons.download,
        ) {
            // The same guard as the check button, keyed on isSynchronizing, so one sync runs at a
            // time from this button.
            TextButton(
                onClick = { onAction(SettingsAction.Synchronize) },
                enabled = state.gameData != null && !state.isSynchronizing,
            ) {
                Text(text = "Synchroniser")
            }
        }
        Outcome(state.syncOutcome)
        AppDivider()
        // Installation state is also read from gameData; until it loads, the row shows a searching
        // text and a spinner.
        SettingRow(
            title = "Installation de Dofus",
            description = gameData?.let(SettingsLabels::installationState)
                ?: "Recherche de l'installation en cours.",
            icon = AppIcons.game,
        ) {
            if (gameData == null) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }
        SettingRow(
            title = "Extraction des images",
            description = SettingsLabels.bundledArtwork(),
            icon = AppIcons.artwork,
        )
        SettingRow(
            title = "Réseau",
            description = "Le catalogue et les calculs restent locaux. Les boutons ci-dessus téléchargent les données volontairement. Les prix peuvent être partagés et reçus selon les options ci-dessous. Les statistiques anonymes, activées par défaut dans « Avancé », envoient aussi la présence de l'application et sa version. L'application vérifie automatiquement les mises à jour du logiciel.",
            icon = AppIcons.offline,
        )
        AppDivider()
        PricesSection(state, onAction)
    }
}

/**
 * Reads only SettingsUiState and sends every change as an action. The server choice, the receive
 * switch and the contribute switch are independent values. Their combined effect is shown through
 * the status lines that SettingsLabels builds.
 */
@Composable
private fun PricesSection(state: SettingsUiState, onAction: (SettingsAction) -> Unit) {
    // isPriceOptionOn drives only the server row's enabled flag and its helper text; both switches
    // below stay usable regardless.
    val optionActive = state.isPriceOptionOn

    AppText(
        text = "Prix de l'hôtel des ventes",
        modifier = Modifier.padding(AppTheme.spacing.medium, AppTheme.spacing.small),
        style = AppTheme.typography.titleSmall,
    )

    // Le serveur conditionne toute cette section : sans lui, ni la réception
    // ni la contribution ne peuvent démarrer. Sa présence ne dépend donc pas
    // des options.
    val gameServerHelper = when {
        // The warning shows only when an option is on and no server is picked. Option on with a
        // server, or option off, gives the neutral explanation.
        optionActive && state.gameServer == null ->
            "Choisis ton serveur : sans lui, ni la réception ni la contribution ne peuvent démarrer."

        else ->
            "Le serveur sur lequel tu joues. Un prix n'a de sens que sur un serveur : le même objet ne vaut " +
                "pas la même chose sur Dakal et sur Imagiro. Le choix ne sert que si l'une des deux options " +
                "ci-dessous est active."
    }
    // The selector is greyed out when no price option is active, so a server is chosen only when
    // it is used.
    SettingRow(
        title = "Serveur de jeu",
        description = gameServerHelper,
        icon = AppIcons.server,
        enabled = optionActive,
        control = { ServerSelect(state.gameServer) { onAction(SettingsAction.SetGameServer(it)) } },
    )

    LabeledSwitch(
        label = "Recevoir les prix",
        checked = state.priceSync,
        onCheckedChange = { onAction(SettingsAction.SetPriceSync(it)) },
        icon = AppIcons.prices,
        description = "Télécharge les prix partagés par les joueurs qui contribuent. Toutes les quinze minutes, " +
            "l'application demande au service la version du catalogue de ton serveur et ne le télécharge que " +
            "si elle a changé. Rien à installer ; l'encyclopédie lit ensuite les prix en local, sans réseau.",
    )
    // The status text comes from the sync status, the switch, whether a server is set and the
    // current time held in state. The time lets the label express elapsed durations without
    // reading a clock during composition.
    Outcome(
        SettingsLabels.priceSyncState(
            state = state.priceStatus.sync,
            isEnabled = state.priceSync,
            hasServer = state.gameServer != null,
            nowEpochMilli = state.nowEpochMilli,
        ),
    )

    LabeledSwitch(
        label = "Contribuer aux prix",
        checked = state.priceContribution,
        onCheckedChange = { onAction(SettingsAction.SetPriceContribution(it)) },
        icon = AppIcons.listening,
        description = "Un choix séparé du précédent. Tant que Dostuff est ouvert, écoute passivement les " +
            "paquets réseau que le client Dofus reçoit et n'en retient que les prix : le prix moyen de " +
            "tout le catalogue à la connexion d'un personnage, le prix d'annonce d'un objet quand tu " +
            "cliques dessus dans l'hôtel des ventes. Sur Windows, rien à installer : lire les paquets " +
            "exige une autorisation administrateur, que Windows demande quand l'option est activée ; si " +
            "Npcap est déjà installé, aucune demande. Sur Linux, libpcap et le droit de capturer.",
    )
    // Same shape as the receive status, built from the capture status and the contribute switch.
    Outcome(
        SettingsLabels.captureState(
            state = state.priceStatus.capture,
            isEnabled = state.priceContribution,
            hasServer = state.gameServer != null,
            nowEpochMilli = state.nowEpochMilli,
        ),
    )

    // These rows are composed only when state says the platform is Windows; on other systems they
    // are absent, not disabled.
    if (state.isWindows) {
        LabeledSwitch(
            label = "Collecter en arrière-plan (démarre avec Windows)",
            checked = state.backgroundService,
            onCheckedChange = { onAction(SettingsAction.SetBackgroundService(it)) },
            icon = AppIcons.processor,
            description = "Contribue même quand Dostuff est fermé. En activant, une seule autorisation " +
                "administrateur, demandée par Dostuff, enregistre une tâche qui lance un petit service " +
                "à l'ouverture de ta session Windows : il écoute le port du jeu (coût nul tant que Dofus " +
                "ne tourne pas), reconnaît ton serveur tout seul dans le trafic, et repart à chaque " +
                "session sans rien redemander. Quand ce service tourne, Dostuff ne capture pas lui-même. " +
                "Le service a besoin de l'application installée ; en développement, il est refusé. Refuser " +
                "l'autorisation laisse l'option décochée, sans la redemander toute seule.",
        )
        // The service status uses no hasServer argument, unlike the two price statuses above.
        Outcome(
            SettingsLabels.backgroundServiceState(
                status = state.startupService,
                isEnabled = state.backgroundService,
                nowEpochMilli = state.nowEpochMilli,
            ),
        )
        // A separate one-off message, shown below the status and only when non-null.
        Outcome(state.backgroundServiceNotice)
    }

    // Static explanatory text, styled muted like the Outcome lines.
    AppText(
        text = "Contribuer lit uniquement les paquets que ton PC reçoit sur le port du serveur de jeu, " +
            "comme Wireshark le ferait. Sur Windows, cette lecture se fait dans un petit processus de " +
            "Dostuff lancé avec les droits administrateur, qui ne transmet à l'application que les prix " +
            "reconnus. Rien ne touche au client Dofus : aucun fichier du jeu modifié, aucune injection, " +
            "aucune lecture de sa mémoire, aucun proxy. Rien du compte ni du personnage n'est envoyé : " +
            "une contribution contient l'identifiant du serveur, des identifiants d'objets, des prix, " +
            "une date et la version de Dostuff. Si les statistiques anonymes sont activées, un " +
            "identifiant d'installation aléatoire accompagne l'envoi. La collecte des personnages reste " +
            "locale.",
        modifier = Modifier.padding(AppTheme.spacing.medium, AppTheme.spacing.small),
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
}

/**
 * Sélecteur de serveur par nom, dont les options sont filtrées par la saisie.
 */
@Composable
private fun ServerSelect(selected: GameServer?, onSelect: (GameServer) -> Unit) {
    // The query lives only in this composable. It survives recomposition, but it resets to empty
    // when the selector leaves composition, such as on a family switch.
    var query by remember { mutableStateOf("") }
    // Filtrage partagé (OptionSearch) appliqué à la saisie.
    val options = remember(query) { OptionSearch.filter(SettingsLabels.serverOptions(), query) }
    // A picked option id is mapped back to a GameServer through serverOf; an id matching no entry
    // is dropped, so onSelect is never called with anything but a real server.
    SearchableSelect(
        label = "Serveur",
        selected = selected?.let(SettingsLabels::serverOption),
        placeholder = "Aucun",
        options = options,
        query = query,
        onQueryChange = { query = it },
        onSelect = { id -> SettingsLabels.serverOf(id)?.let(onSelect) },
        searchPlaceholder = "Rechercher un serveur",
        emptyMessage = "Aucun serveur ne porte ce nom",
    )
}

// Calculator section of the settings screen: the defaults a new request starts from.
@Composable
private fun CalculatorFamily(
    state: SettingsUiState,
    onAction: (SettingsAction) -> Unit,
) {
    // Every calculator control works on this one snapshot and sends a full copy, so each change
    // starts from the latest defaults in state.
    val defaults = state.calculator

    // Remembered on onAction, so the child lambdas keyed on apply stay stable as long as the
    // caller's callback does.
    val apply = remember(onAction) { { changed: CalculatorDefaults ->
        onAction(SettingsAction.SetCalculatorDefaults(changed))
    }}

    Column(modifier = Modifier.fillMaxWidth()) {
        SettingRow(
            title = "Poids d'une statistique ajoutée",
            description = "Le poids que porte une statistique au moment où elle rejoint un objectif pondéré. Une ligne déjà à l'écran n'est jamais réécrite : changer ce réglage n'agit que sur les suivantes.",
            icon = AppIcons.weight,
            control = { CalculatorFamilyWeighting(defaults, apply) },
        )

        // Unattached help text placed between the weighting row and the divider.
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
            control = { CalculatorFamilyStrategy(defaults, apply) },
        )

        SettingRow(
            title = "Points d'action exigés",
            description = "Le plancher qu'une requête neuve porte déjà en PA. Zéro n'exige rien, et la valeur reste modifiable requête par requête sur la page du calculateur.",
            icon = AppIcons.actionPoints,
            control = { CalculatorFamilyMinimumPoints(defaults, apply) },
        )

        SettingRow(
            title = "Points de mouvement exigés",
            description = "Le plancher qu'une requête neuve porte déjà en PM, dans les mêmes termes que la ligne au-dessus.",
            icon = AppIcons.movementPoints,
            control = { MovementPointsField(defaults, apply) },
        )

        // defaults is a remember key. If it were not, the lambda would copy an old snapshot and
        // undo other fields changed since.
        LabeledSwitch(
            label = "Hypothèses externes supposées satisfaites",
            checked = defaults.assumeExternalSatisfied,
            onCheckedChange = remember(apply, defaults) { { checked: Boolean ->
                apply(defaults.copy(assumeExternalSatisfied = checked))
            }},
            icon = AppIcons.help,
            description = "Ce qu'une requête neuve suppose. Quêtes, métiers, alignement, dates : les conditions que le stuff ne décide pas. Décocher revient à s'interdire les objets qui les exigent.",
        )

        // Same pattern as the switch above, changing only allowSubstitutes.
        LabeledSwitch(
            label = "Autoriser les substituts",
            checked = defaults.allowSubstitutes,
            onCheckedChange = remember(apply, defaults) { { checked: Boolean ->
                apply(defaults.copy(allowSubstitutes = checked))
            }},
            icon = AppIcons.substitute,
            description = "Activé par défaut. Dommages critiques, Puissance Pièges et Dommages Pièges restent décochés : vous choisissez leurs conditions d'utilisation dans le calculateur. La Puissance est toujours comptée. Ces choix concernent les objectifs et minimums de caractéristiques, jamais les dégâts réels ni les conditions d'équipement.",
        )

        // Goes through updateForgeEnabled, which changes only the forge's enabled flag.
        LabeledSwitch(
            label = "Forger les objets choisis",
            checked = defaults.forge.isEnabled,
            onCheckedChange = remember(apply, defaults) { { checked: Boolean ->
                updateForgeEnabled(apply, defaults, checked)
            }},
            icon = AppIcons.forge,
            description = "Ce qu'une requête neuve autorise. Le solveur choisit alors les objets et leurs forges en même temps, dans le budget choisi par objet, jusqu'à 101 poids. Après les objectifs demandés, les statistiques complémentaires sont maximisées. La preuve reste exacte, mais peut prendre sensiblement plus de temps.",
        )

        // The row greys out with the forge switch, and ForgeBudgetField disables the slider from
        // the same flag.
        SettingRow(
            title = "Budget de forge par objet",
            description = "Plafond d'over/exo des nouvelles recherches. Ce poids n'est pas une probabilité ni un prix.",
            icon = AppIcons.forge,
            enabled = defaults.forge.isEnabled,
            control = { ForgeBudgetField(defaults, apply) },
        )

        AppDivider()

        // The stepper's bounds come from CalculatorDefaults.solverThreadRange.
        SettingRow(
            title = "Recherches en parallèle",
            description = "Combien de recherches le solveur mène en même temps, sur cette requête et sur toutes les suivantes. Cela change le temps que la preuve met à se fermer, jamais la réponse : quel que soit le nombre, l'optimum démontré est le même. Plus haut va plus vite et chauffe plus.",
            icon = AppIcons.processor,
            control = { SolverThreadsField(defaults, apply) },
        )

        // The description depends on state.machineMemory, so SolverMemoryField receives the whole
        // state rather than just the defaults.
        SettingRow(
            title = "Mémoire maximale d'une recherche",
            description = SettingsLabels.memoryCeilingDescription(state.machineMemory),
            icon = AppIcons.machine,
            control = { SolverMemoryField(defaults, state, apply) },
        )
    }
}

/**
 * The remember key on defaults makes each pick copy the current snapshot rather than the one from
 * the first composition.
 */
@Composable
private fun CalculatorFamilyWeighting(
    defaults: CalculatorDefaults,
    onApply: (CalculatorDefaults) -> Unit,
) {
    val weighting = defaults.objectiveWeighting
    // A pick writes the weighting twice: in the top-level objectiveWeighting and in
    // forge.weighting. Changing one alone here would let the two drift apart.
    SegmentedControl(
        options = ObjectiveWeighting.entries,
        selected = weighting,
        onSelect = remember(onApply, defaults) {
            { picked ->
                onApply(
                    defaults.copy(
                        objectiveWeighting = picked,
                        forge = defaults.forge.copy(weighting = picked),
                    ),
                )
            }
        },
        label = remember { SettingsLabels::weightingName },
    )
}

/**
 * Only strategy changes; every other field is carried over from defaults.
 */
@Composable
private fun CalculatorFamilyStrategy(
    defaults: CalculatorDefaults,
    onApply: (CalculatorDefaults) -> Unit,
) {
    val strategy = defaults.strategy
    SegmentedControl(
        options = ObjectiveStrategy.entries,
        selected = strategy,
        onSelect = remember(onApply, defaults) {
            { picked -> onApply(defaults.copy(strategy = picked)) }
        },
        label = remember { SettingsLabels::strategyName },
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
    contentDescription = "Points d'action exigés par défaut",
)

/**
 * Mirrors the action-point stepper, using movementPointRange and minimumMovementPoints.
 */
@Composable
private fun MovementPointsField(defaults: CalculatorDefaults, update: (CalculatorDefaults) -> Unit) {
    val value = defaults.minimumMovementPoints
    // Lambda mémorisée : elle n'est recréée qu'avec la mise à jour ou les réglages, et non à
    // chaque passe de composition.
    val onChange = remember(update, defaults) {
        { changed: Int -> update(defaults.copy(minimumMovementPoints = changed)) }
    }
    StepperField(value = value, onValueChange = onChange, range = CalculatorDefaults.movementPointRange, contentDescription = "Points de mouvement exigés par défaut")
}

/**
 * The nested copy keeps every other forge field, such as weighting and maximumWeight, and flips
 * only isEnabled.
 */
private fun updateForgeEnabled(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, on: Boolean) {
    update(defaults.copy(forge = defaults.forge.copy(isEnabled = on)))
}

/**
 * Like updateForgeEnabled, it changes only maximumWeight inside forge and leaves the rest of both
 * objects alone.
 */
private fun updateForgeWeight(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, weight: Int) {
    update(defaults.copy(forge = defaults.forge.copy(maximumWeight = weight)))
}

/**
 * Réglage du poids de forge maximal par défaut pour les recherches.
 */
@Composable
private fun ForgeBudgetField(defaults: CalculatorDefaults, update: (CalculatorDefaults) -> Unit) {
    val weight = defaults.forge.maximumWeight
    // Lambda mémorisée : elle n'est recréée qu'avec la mise à jour ou les réglages.
    val onChange = remember(update, defaults) {
        { value: Int -> updateForgeWeight(update, defaults, value) }
    }
    // ForgeBudgetSlider shows the current maximumWeight and reports the new value through
    // onChange.
    ForgeBudgetSlider(
        maxWeight = weight,
        onMaxWeightChange = onChange,
        enabled = defaults.forge.isEnabled,
        contentDescription = "Budget de forge par défaut",
    )
}

/**
 * Stepper bounded by CalculatorDefaults.solverThreadRange; the value and the callback follow the
 * same pattern as the points fields.
 */
@Composable
private fun SolverThreadsField(defaults: CalculatorDefaults, update: (CalculatorDefaults) -> Unit) {
    val value = defaults.solverThreads
    // Lambda mémorisée : elle n'est recréée qu'avec la mise à jour ou les réglages, et non à
    // chaque passe de composition.
    val onChange = remember(update, defaults) { { threads: Int -> update(defaults.copy(solverThreads = threads)) } }
    StepperField(value = value, onValueChange = onChange, range = CalculatorDefaults.solverThreadRange, contentDescription = "Nombre de recherches en parallèle")
}

/**
 * Réglage de la mémoire maximale d'une recherche. Le plafond proposé dépend de la mémoire de
 * la machine.
 */
@Composable
private fun SolverMemoryField(defaults: CalculatorDefaults, state: SettingsUiState, update: (CalculatorDefaults) -> Unit) {
    // solverMemoryMebibytes is stored in mebibytes, the same unit as MEMORY_STEP and the range.
    val value = defaults.solverMemoryMebibytes
    // The ceiling is recomputed on every composition from the machine's memory.
    val range = SettingsLabels.memoryCeilingRange(state.machineMemory)
    // The step is in mebibytes, so the slider moves 2048 MiB (2 GiB) at a time: a value is
    // snapped to the nearest step, kept inside the range.
    val onChange = remember(update, defaults, range) {
        { mebibytes: Int ->
            val snapped = ((mebibytes + MEMORY_STEP / 2) / MEMORY_STEP * MEMORY_STEP).coerceIn(range)
            update(defaults.copy(solverMemoryMebibytes = snapped))
        }
    }
    // The label formatter is a function reference that never changes, so it is remembered without
    // keys.
    ValueSlider(value = value, range = range, onValueChange = onChange, format = remember { SettingsLabels::memoryCeilingValue }, contentDescription = "Mémoire maximale d'une recherche")
}

/**
 * The click lambda is remembered on onAction, so the button is not given a new lambda on each
 * recomposition.
 */
@Composable
private fun ReplayWelcomeButton(onAction: (SettingsAction) -> Unit) {
    val action = remember(onAction) { { onAction(SettingsAction.ReplayWelcome) } }
    AppSecondaryButton(text = "Revoir", onClick = action)
}

/**
 * Sends ResetPreferences at once; no confirmation step exists in this composable.
 */
@Composable
private fun ResetPreferencesButton(onAction: (SettingsAction) -> Unit) {
    val action = remember(onAction) { { onAction(SettingsAction.ResetPreferences) } }
    AppSecondaryButton(text = "Réinitialiser", onClick = action)
}

/** Valeur affichée dans la typographie de code. */
@Composable
private fun CodeText(value: String) {
    // Used for the platform values in AdvancedFamily.
    AppText(text = value, style = AppTheme.typography.code)
}

/** The memory slider's step, in mebibytes. */
private const val MEMORY_STEP = 2048

/**
 * The usage switch, the welcome replay and the reset rows are always shown. The log row always
 * appears, and the platform block only once state.platform is known.
 */
@Composable
private fun AdvancedFamily(state: SettingsUiState, onAction: (SettingsAction) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        LabeledSwitch(
            label = "Statistiques anonymes",
            checked = state.usageStatistics,
            onCheckedChange = { onAction(SettingsAction.SetUsageStatistics(it)) },
            icon = AppIcons.info,
            description = "Activ\u00e9 par d\u00e9faut. Envoie un identifiant d'installation al\u00e9atoire et la version de Dostuff \u00e0 l'ouverture, puis toutes les 30 secondes, m\u00eame sans collecte de prix. Le m\u00eame identifiant accompagne les prix envoy\u00e9s par l'application ou le collecteur, pour compter les contributions. Il ne d\u00e9crit ni compte, ni personnage, ni machine ; les statistiques ne conservent ni adresse IP ni donn\u00e9es syst\u00e8me ou mat\u00e9rielles. Le service conserve seulement son empreinte pendant 30 jours. D\u00e9sactiver arr\u00eate la pr\u00e9sence et retire ces deux informations des prochains envois de prix, y compris ceux en attente.",
        )
        SettingRow(
            title = "\u00c9cran d'accueil",
            description = "R\u00e9affiche l'\u00e9cran d'information du premier lancement, imm\u00e9diatement et par-dessus l'application. Il se referme avec \u00ab Compris, continuer \u00bb.",
            icon = AppIcons.info,
        ) {
            ReplayWelcomeButton(onAction)
        }
        SettingRow(
            title = "R\u00e9initialiser les r\u00e9glages",
            description = "Ram\u00e8ne chaque r\u00e9glage de cette page \u00e0 sa valeur d'origine, imm\u00e9diatement et sans confirmation. Ne touche ni au catalogue ni aux stuffs enregistr\u00e9s.",
            icon = AppIcons.reset,
        ) {
            ResetPreferencesButton(onAction)
        }

        // Read once so the smart cast below covers every platform field.
        val platform = state.platform
        AppDivider()
        // logFile receives the log path and whether platform details exist, so it can word the row
        // while those details are still missing.
        SettingRow(
            title = "Journal",
            icon = AppIcons.storage,
            description = SettingsLabels.logFile(platform?.logPath, platform != null),
        )

        // Until platform details load, the whole Plateforme block is left out rather than shown
        // empty.
        if (platform != null) {
            AppDivider()
            AppText(
                text = "Plateforme",
                style = AppTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
            )
            // Each triple is icon, label and value, drawn as one row with the value in code type.
            // The runtime row joins vendor and version with a space.
            listOf(
                Triple(AppIcons.machine, "Syst\u00e8me", platform.operatingSystem),
                Triple(AppIcons.runtime, "Machine virtuelle", "${platform.javaVendor} ${platform.javaVersion}"),
                Triple(AppIcons.toolkit, "Bo\u00eete \u00e0 outils", platform.toolkit),
                Triple(AppIcons.session, "Session", platform.sessionType),
                Triple(AppIcons.window, "Barre de titre", platform.windowChromeStrategy),
            ).forEach { (icon, label, value) ->
                SettingRow(title = label, icon = icon) { CodeText(value) }
            }
        }
    }
}

/**
 * Shared status line under the price, update and sync rows.
 */
@Composable
private fun Outcome(message: String?) {
    // A null message emits nothing, so a status takes no space until something has happened.
    if (message == null) return
    AppText(
        text = message,
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
        modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.extraSmall),
    )
}
