package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.molecule.SettingRow
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.presentation.search.OptionSearch

@Composable
private fun PricesSection(state: SettingsUiState, onAction: (SettingsAction) -> Unit) {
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
        // The warning replaces the usual explanation only when an option is active and no server
        // is set; once a server is chosen, the descriptive text comes back.
        optionActive && state.gameServer == null ->
            "Choisis ton serveur : sans lui, ni la réception ni la contribution ne peuvent démarrer."

        else ->
            "Le serveur sur lequel tu joues. Un prix n'a de sens que sur un serveur : le même objet ne vaut " +
                "pas la même chose sur Dakal et sur Imagiro. Le choix ne sert que si l'une des deux options " +
                "ci-dessous est active."
    }
    // The row stays visible when disabled, so the server can be chosen before either option is
    // turned on.
    SettingRow(
        label = "Serveur de jeu",
        helper = gameServerHelper,
        icon = AppIcons.server,
        isEnabled = optionActive,
        control = { ServerSelect(state.gameServer) { onAction(SettingsAction.SetGameServer(it)) } },
    )

    LabeledSwitch(
        label = "Recevoir les prix",
        checked = state.priceSync,
        onCheckedChange = { onAction(SettingsAction.SetPriceSync(it)) },
        icon = AppIcons.prices,
        helper = "Télécharge les prix partagés par les joueurs qui contribuent. Toutes les quinze minutes, " +
            "l'application demande au service la version du catalogue de ton serveur et ne le télécharge que " +
            "si elle a changé. Rien à installer ; l'encyclopédie lit ensuite les prix en local, sans réseau.",
    )
    // The status under each switch depends on the switch, the sync state and whether a server is
    // set; time-based wording uses state.nowEpochMilli, so it changes only when the state does.
    Outcome(
        SettingsLabels.priceSyncState(
            state = state.priceStatus.sync,
            optionOn = state.priceSync,
            hasServer = state.gameServer != null,
            nowEpochMilli = state.nowEpochMilli,
        ),
    )

    LabeledSwitch(
        label = "Contribuer aux prix",
        checked = state.priceContribution,
        onCheckedChange = { onAction(SettingsAction.SetPriceContribution(it)) },
        icon = AppIcons.listening,
        helper = "Un choix séparé du précédent. Tant que Dostuff est ouvert, écoute passivement les " +
            "paquets réseau que le client Dofus reçoit et n'en retient que les prix : le prix moyen de " +
            "tout le catalogue à la connexion d'un personnage, le prix d'annonce d'un objet quand tu " +
            "cliques dessus dans l'hôtel des ventes. Sur Windows, rien à installer : lire les paquets " +
            "exige une autorisation administrateur, que Windows demande quand l'option est activée ; si " +
            "Npcap est déjà installé, aucune demande. Sur Linux, libpcap et le droit de capturer.",
    )
    Outcome(
        SettingsLabels.captureState(
            state = state.priceStatus.capture,
            optionOn = state.priceContribution,
            hasServer = state.gameServer != null,
            nowEpochMilli = state.nowEpochMilli,
        ),
    )

    // The background service row appears only on Windows. Its status takes no hasServer, unlike
    // the two above, matching the helper text saying the service finds the server in the traffic.
    if (state.isWindows) {
        LabeledSwitch(
            label = "Collecter en arrière-plan (démarre avec Windows)",
            checked = state.backgroundService,
            onCheckedChange = { onAction(SettingsAction.SetBackgroundService(it)) },
            icon = AppIcons.processor,
            helper = "Contribue même quand Dostuff est fermé. En activant, une seule autorisation " +
                "administrateur, demandée par Dostuff, enregistre une tâche qui lance un petit service " +
                "à l'ouverture de ta session Windows : il écoute le port du jeu (coût nul tant que Dofus " +
                "ne tourne pas), reconnaît ton serveur tout seul dans le trafic, et repart à chaque " +
                "session sans rien redemander. Quand ce service tourne, Dostuff ne capture pas lui-même. " +
                "Le service a besoin de l'application installée ; en développement, il est refusé. Refuser " +
                "l'autorisation laisse l'option décochée, sans la redemander toute seule.",
        )
        Outcome(
            SettingsLabels.backgroundServiceState(
                state = state.startupService,
                optionOn = state.backgroundService,
                nowEpochMilli = state.nowEpochMilli,
            ),
        )
        // The notice is a separate line from the service status.
        Outcome(state.backgroundServiceNotice)
    }

    // This disclosure is always shown, whatever the switches or the platform.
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
    // The search text lives only in this composable: it is kept across recompositions but is not
    // part of SettingsUiState.
    var query by remember { mutableStateOf("") }
    // Filtrage partagé (OptionSearch) appliqué à la saisie.
    val options = remember(query) { OptionSearch.filter(SettingsLabels.serverOptions(), query) }
    // A picked option id is mapped back to a GameServer by enum name; an id matching no entry is
    // dropped, so onSelect is never called with anything but a real server.
    SearchableSelect(
        label = "Serveur",
        selected = selected?.let(SettingsLabels::serverOption),
        placeholder = "Aucun",
        options = options,
        query = query,
        onQueryChange = { query = it },
        onSelect = { id -> GameServer.entries.firstOrNull { it.name == id }?.let(onSelect) },
        searchPlaceholder = "Rechercher un serveur",
        emptyMessage = "Aucun serveur ne porte ce nom",
    )
}
