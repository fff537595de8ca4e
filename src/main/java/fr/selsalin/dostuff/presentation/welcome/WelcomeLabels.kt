/*
 * Holds the French strings of the welcome screen as fixed values in one object, with small
 * functions that turn runtime data into text: a domain error into an authorization message, a
 * possibly null version into a version line, a license notice into a one-line credit, and a panel
 * into its title. The three public lists keep display order. The private aggregate joins the fixed
 * labels, the null-version line and the flattened sections, credits and pages into one list.
 * Object properties initialize top to bottom, so that aggregate must stay below the three lists it
 * reads.
 */
package fr.selsalin.dostuff.presentation.welcome

import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.LicenseNotice

/**
 * Les textes français de l'écran d'accueil : panneau principal, informations légales, crédits et
 * À propos.
 */
object WelcomeLabels {
    /** Les sections légales, dans leur ordre d'affichage. */
    val LegalSections: List<WelcomeSection> = listOf(
        WelcomeSection(
            title = "Projet indépendant",
            body = "Dostuff est un outil communautaire développé indépendamment, par un joueur et pour les joueurs, " +
                "et distribué gratuitement.",
        ),
        WelcomeSection(
            title = "Absence d’affiliation",
            body = "Dostuff n’est ni développé, ni publié, ni approuvé, ni sponsorisé par Ankama, " +
                "et aucun lien contractuel n’existe entre ce projet et Ankama.",
        ),
        WelcomeSection(
            title = "Propriété intellectuelle",
            body = "DOFUS, Ankama et les éléments associés à l’univers DOFUS sont la " +
                "propriété de leurs détenteurs respectifs. Les marques citées ne le sont qu’à " +
                "titre d’identification.",
        ),
        WelcomeSection(
            title = "Utilisation des ressources",
            body = "L’application embarque des données et des ressources issues de l’univers DOFUS, icônes, " +
                "illustrations, modèles et animations, afin de permettre la consultation, l’analyse " +
                "et la visualisation des équipements et personnages. Ces ressources ne sont pas la " +
                "propriété de Dostuff et seraient retirées à la demande de leurs détenteurs.",
        ),
        WelcomeSection(
            title = "Licence du logiciel",
            body = "Le code de l’application est l’œuvre de son auteur. Les ressources issues de " +
                "l’univers DOFUS n’entrent pas dans la licence du code, et les bibliothèques " +
                "tierces embarquées restent régies par leurs licences respectives, listées dans " +
                "Crédits & ressources.",
        ),
        WelcomeSection(
            title = "Conditions d’utilisation",
            body = "L’application est fournie telle quelle, sans garantie d’aucune sorte. " +
                "Elle effectue ses calculs localement, ne modifie pas le client DOFUS, " +
                "n’automatise aucune action en jeu et n’interagit pas avec le jeu ; son usage " +
                "reste soumis au respect des conditions d’utilisation de DOFUS.",
        ),
    )

    /** Les ressources embarquées, dans leur ordre d'affichage. */
    val CreditsEmbarked: List<String> = listOf(
        "Icônes d’objets",
        "Icônes de sorts",
        "Illustrations d’interface",
        "Figures et animations de personnages et de montures",
        "Données d’équipements, de sorts et de montures",
    )

    /** Les cinq pages de l'application, dans leur ordre d'affichage. */
    val AboutPages: List<String> = listOf(
        "Encyclopédie : consulter chaque équipement, ses effets et ses conditions",
        "Stuff : assembler un équipement et lire ce qu’il donne",
        "Dégâts : mesurer ce qu’un build inflige",
        "Calculateur : demander le meilleur équipement prouvé pour des objectifs",
        "Mes builds : conserver et comparer ses équipements",
    )

    /** Tous les libellés de l'écran d'accueil, sections, crédits et pages comprises. */
    private val All: List<String> = listOf(
        "Bienvenue sur Dostuff",
        "Un outil communautaire indépendant pour DOFUS",
        "PROJET INDÉPENDANT",
        "Dostuff est un projet indépendant et non officiel. Il n’est ni développé, ni publié, " +
            "ni approuvé, ni sponsorisé par Ankama.",
        "PROPRIÉTÉ DES CONTENUS",
        "DOFUS, Ankama et les éléments associés à l’univers DOFUS sont la propriété de leurs " +
            "détenteurs respectifs.",
        "Cette application utilise certaines données et ressources issues de l’univers DOFUS, " +
            "notamment des icônes, illustrations, modèles et animations, afin de permettre la " +
            "consultation, l’analyse et la visualisation des équipements et personnages. " +
            "Ces ressources ne sont pas la propriété de Dostuff.",
        "FONCTIONNEMENT",
        "Dostuff permet de consulter les équipements, créer et optimiser des stuffs, calculer les dégâts " +
            "et visualiser les personnages équipés. L’application ne modifie pas le client " +
            "DOFUS, n’automatise aucune action en jeu et n’interagit pas avec le jeu. Les données " +
            "et les calculs restent locaux ; le catalogue peut être mis à jour volontairement " +
            "depuis les réglages. Le logiciel vérifie ses mises à jour automatiquement.",
        "Les prix de l’hôtel des ventes sont relevés passivement pendant que Dofus tourne, " +
            "pour les partager avec les autres joueurs. C’est actif par défaut ; tu peux " +
            "l’arrêter dans les réglages, section « Prix de l’hôtel des ventes ». Les " +
            "statistiques anonymes sont aussi actives par défaut : un identifiant aléatoire " +
            "et la version de Dostuff signalent sa présence toutes les 30 secondes et accompagnent " +
            "les prix envoyés. Aucun compte, personnage, adresse IP ou matériel n'est conservé " +
            "dans ces statistiques ; seule l'empreinte de l'identifiant est conservée pendant " +
            "30 jours. Tu peux désactiver cette participation séparément dans Réglages > " +
            "Avancé > Statistiques anonymes.",
        "COLLECTE EN ARRIÈRE-PLAN",
        "Sur Windows, tu peux autoriser la collecte des prix en arrière-plan : une seule " +
            "autorisation administrateur enregistre une tâche qui relève les prix à chaque " +
            "ouverture de session, même Dostuff fermé. C'est facultatif, et modifiable plus " +
            "tard dans les réglages.",
        "Autoriser la collecte en arrière-plan",
        "Autorisation refusée. Tu peux réessayer ici ou plus tard dans les réglages ; rien " +
            "ne se redemande tout seul.",
        "L'autorisation n'a pas abouti. Tu pourras réessayer dans les réglages.",
        "Informations légales",
        "Crédits & ressources",
        "À propos du projet",
        "Compris, continuer",
        "Retour",
        "DOFUS, Ankama et les éléments associés à l’univers DOFUS sont la " +
            "propriété de leurs détenteurs respectifs, et Dostuff reconnaît pleinement " +
            "cette propriété.",
        "CE QUE L’APPLICATION EMBARQUE",
        "Ces ressources ne sont pas couvertes par la licence du code de l’application " +
            "et restent la propriété de leurs détenteurs.",
        "BIBLIOTHÈQUES TIERCES",
        "Dostuff est un calculateur d’équipement hors ligne pour DOFUS : tout se lit et se " +
            "calcule sur la machine, à partir d’un catalogue rempli volontairement.",
        "LES CINQ PAGES",
        "Le site du projet et le dépôt public du code arriveront prochainement.",
        versionLine(version = null),
    ) + LegalSections.flatMap { listOf(it.title, it.body) } + CreditsEmbarked + AboutPages

    /** Traduit un refus de l'autorisation en un message clair, dans la langue du projet. */
    fun authorizeNotice(error: DomainError): String = when (error) {
        is DomainError.Unsupported -> when (error.capability) {
            "elevation" -> "Autorisation refusée. Tu peux réessayer ici ou plus tard dans les " +
                "réglages ; rien ne se redemande tout seul."
            else -> "L'autorisation n'a pas abouti. Tu pourras réessayer dans les réglages."
        }
        else -> "L'autorisation n'a pas abouti. Tu pourras réessayer dans les réglages."
    }

    /**
     * Quand la version est inconnue, l'écran ne l'invente pas : il le dit.
     */

    fun versionLine(version: String?): String =
        if (version == null) "Version inconnue" else "Version $version"

    /**
     * Une ligne par bibliothèque embarquée : nom, version et identifiant SPDX.
     */

    fun noticeLine(notice: LicenseNotice): String =
        "${notice.name} ${notice.version} · ${notice.spdxIdentifier}"

    /** Le titre de chaque panneau. */

    fun panelTitle(panel: WelcomePanel): String = when (panel) {
        // The when is used as an expression over the enum, so it must cover every WelcomePanel
        // value, and adding a panel to the enum stops compilation until it gets a title here. MAIN
        // returns the same greeting that opens the private aggregate list, as a separate literal,
        // so both must be edited together for the title and the aggregate entry to stay identical.
        WelcomePanel.MAIN -> "Bienvenue sur Dostuff"
        // LEGAL returns "Informations légales", the same text the aggregate list holds between the
        // failed-authorization message and "Crédits & ressources". For example,
        // panelTitle(WelcomePanel.LEGAL) and that list entry compare equal today, but each is its
        // own literal, and changing only one makes them diverge.
        WelcomePanel.LEGAL -> "Informations légales"
        // CREDITS returns "Crédits & ressources", and the body of the "Licence du logiciel" legal
        // section names that panel by this exact wording to tell the reader where the third-party
        // licenses are listed. Renaming this title therefore also means rewriting that sentence
        // and the matching entry in the aggregate list, or the legal text will point to a heading
        // that no longer exists.
        WelcomePanel.CREDITS -> "Crédits & ressources"
        // ABOUT returns "À propos du projet", again duplicated as a literal in the aggregate list.
        // The about content there includes the heading "LES CINQ PAGES", and AboutPages holds
        // exactly five entries to match it. Adding or removing a page changes that count, so the
        // heading text has to follow.
        WelcomePanel.ABOUT -> "À propos du projet"
    }
}
