/*
 * Turns settings-page domain values into French display sentences, mostly through exhaustive
 * `when` expressions over enums and sealed states. Numbers, sizes and dates go through shared
 * formatting helpers (`grouped`, `megabytes`, `dateOf`, `DateText`). The price-sync, capture and
 * background-service entries return either a sentence or null to hide the line, and they hand
 * composition to private sentence builders and to `errorWords`/`captureErrorWords`. The
 * memory-ceiling functions belong together: one bounds the slider, one formats its position, one
 * explains the automatic value.
 */
package fr.selsalin.dostuff.presentation.page.settings

import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.GameDataStatus
import fr.selsalin.dostuff.domain.model.MachineMemory
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeighting
import fr.selsalin.dostuff.domain.model.optimize.SolverMemory
import fr.selsalin.dostuff.domain.model.prices.CapturePlatform
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceSyncState
import fr.selsalin.dostuff.domain.model.prices.StartupServiceStatus
import fr.selsalin.dostuff.presentation.format.DateText
import fr.selsalin.dostuff.presentation.format.NumberText
import java.util.Locale

/**
 * Les libellés français de la page des réglages : on n'affiche jamais un nom
 * de constante.
 */
internal object SettingsLabels {

    /**
     * Because the `when` is used as an expression over an enum, adding an entry to the enum stops
     * compilation until it gets a label here; the same holds for the other enum mappings below.
     */
    fun familyName(family: SettingsFamily): String = when (family) {
        SettingsFamily.GAME_DATA -> "Données du jeu"
        SettingsFamily.CALCULATOR -> "Calculateur"
        SettingsFamily.ADVANCED -> "Avancé"
    }

    /** @see fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeighting */
    fun weightingName(weighting: ObjectiveWeighting): String = when (weighting) {
        ObjectiveWeighting.UNIFORM -> "Tout à 1"
        ObjectiveWeighting.FORGE_SOFTENED -> "FM adoucie"
        ObjectiveWeighting.FORGE_FAITHFUL -> "FM fidèle"
    }

    /** @see fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy */
    fun strategyName(strategy: ObjectiveStrategy): String = when (strategy) {
        ObjectiveStrategy.WEIGHTED -> "Pondérée"
        ObjectiveStrategy.LEXICOGRAPHIC -> "Lexicographique"
    }

    /** Ce qu'on raconte de ce qui a été lu. */
    fun catalogueState(availability: EncyclopediaAvailability): String = when (availability) {
        EncyclopediaAvailability.Absent ->
            "Aucune donnée locale : le catalogue n'a jamais été rempli."

        is EncyclopediaAvailability.Filling -> {
            // `itemsExpected` may be null when the total is not yet known, so the sentence then
            // drops the "sur N" part; with 120 read out of 500 it ends "120 objets sur 500."
            val expected = availability.itemsExpected
            if (expected == null) "Remplissage en cours : ${availability.itemsRead} objets lus."
            else "Remplissage en cours : ${availability.itemsRead} objets sur $expected."
        }

        is EncyclopediaAvailability.Ready ->
            "${availability.itemCount.toString()} objets, remplis le " +
                    "${dateOf(availability.filledAtEpochMilli)}."
    }

    /** @see GameDataStatus */
    fun localVersion(status: GameDataStatus): String {
        val version = status.synchronizedVersion
        // The empty-catalogue check comes first, so a version that is still retained is never
        // reported for an empty catalogue; a null version with a non-empty catalogue falls to the
        // "unknown" sentence.
        return when {
            !status.hasCatalogue ->
                "Aucune donnée locale : le catalogue est vide, la version retenue ne décrit plus rien."

            version != null ->
                "Version du jeu décrite par les données locales : ${version.toString()}."

            else ->
                "Version inconnue : le catalogue a été rempli avant que l'application ne la retienne."
        }
    }

    /** @see GameDataStatus */
    fun updateState(status: GameDataStatus): String {
        // With no check ever made, the function returns at once; otherwise `asked` is the shared
        // prefix that every later branch extends.
        val lastCheck = status.lastCheck
            ?: return "Aucune vérification n'a jamais été faite."
        val asked = "Vérifié le ${dateOf(lastCheck.checkedAtEpochMilli)} : " +
                "l'amont annonce ${lastCheck.upstreamVersion.toString()}."
        // An empty catalogue overrides `hasUpdate`, whatever its value.
        if (!status.hasCatalogue) return "$asked Rien à comparer : le catalogue local est vide."
        // `hasUpdate` is a nullable Boolean, so all three cases are covered; null means no
        // synchronisation has recorded a local version to compare against.
        return asked + when (status.hasUpdate) {
            true -> " Une mise à jour est disponible."
            false -> " Les données locales sont à jour."
            null -> " Comparaison impossible tant qu'une synchronisation n'a pas retenu de version."
        }
    }

    /**
     * The path and the size are joined by a middle dot, and the size goes through `megabytes`.
     */
    fun catalogueFile(status: GameDataStatus): String =
        "${status.cataloguePath} · ${megabytes(status.catalogueBytes)}"

    /**
     * The detected installation path is shown as is; the fallback sentence appears only when
     * `installation` is null.
     */
    fun installationState(status: GameDataStatus): String =
        status.installation?.path ?: "Aucune installation détectée. L'application n'en a pas besoin."

    fun syncSucceeded(itemCount: Int): String =
        "Synchronisation terminée : $itemCount objets enregistrés."

    /** Jamais l'erreur brute, jamais le chemin : l'écran reste compréhensible. */
    fun syncFailed(): String =
        "Synchronisation échouée. Les données locales sont intactes et l'application reste utilisable."

    fun checkFailed(): String = "Vérification impossible : l'amont n'a pas répondu."

    /** Ce qu'on raconte du fichier de journal. */
    fun logFile(path: String?, isPlatformKnown: Boolean): String = when {
        // The first matching case wins: a known path is shown with the rotation limits, which are
        // literal text here. A known platform without a path means stdout only; otherwise the path
        // could not be read.
        path != null ->
            "$path · chaque erreur y est écrite avec sa trace complète, y compris celles " +
                    "que l'écran ne résume qu'en une phrase. Le fichier tourne : 2 Mo au plus, " +
                    "7 jours d'archives, 16 Mo en tout."

        isPlatformKnown ->
            "Aucun fichier sur le disque : les messages ne vont que sur la sortie standard, " +
                    "que personne ne lit sur une application installée."

        else ->
            "Le chemin n'a pas pu être lu sur cette machine. Le fichier existe malgré tout, " +
                    "dans le répertoire de journaux du système."
    }

    fun bundledArtwork(): String =
        "Les images sont livrées avec l'application : ${grouped(BUNDLED_ARTWORK_FILES)} fichiers " +
                "y sont déjà, objets, sorts, portraits et figures de classe, symboles, métiers, " +
                "caractéristiques et interface compris. Les extraire d'un jeu installé demande " +
                "de lire les archives Unity, ce que seul le script de maintenance sait faire " +
                "aujourd'hui."

    /**
     * This count appears only in the `bundledArtwork` text, formatted with grouping.
     */
    private const val BUNDLED_ARTWORK_FILES: Int = 20_787

    /**
     * The value is widened to Long because `NumberText.grouped` is called with a Long here.
     */
    private fun grouped(count: Int): String = NumberText.grouped(count.toLong())

    /**
     * Bytes are divided by 1 048 576 (binary megabytes) and formatted with the French locale, so 3
     * 145 728 bytes gives "3,0 Mo" with a decimal comma.
     */
    private fun megabytes(bytes: Long): String =
        "${"%.1f".format(Locale.FRANCE, bytes / 1_048_576.0)} Mo"

    private fun dateOf(epochMilli: Long): String = DateText.dateTime(epochMilli)

    /**
     * Bornes du curseur de plafond mémoire : de 0 (automatique) à la mémoire
     * disponible, ou à défaut totale, et jamais moins de 4 Gio.
     */
    fun memoryCeilingRange(memory: MachineMemory?): IntRange {
        // Available memory is preferred and total memory is the fallback; with no `MachineMemory`
        // at all, the upper bound defaults to 16384.
        val available = memory?.availableMebibytes ?: memory?.totalMebibytes
        // `coerceAtLeast` binds tighter than `..`, so it raises only the upper bound: 3000
        // available gives 0..4096, while no data gives 0..16384.
        return 0..(available ?: 16384)
            .coerceAtLeast(4096)
    }

    /**
     * Zero is the "automatic" position of the slider; any other value is shown in GiB with one
     * decimal, for example 6144 gives "6,0 Gio".
     */
    fun memoryCeilingValue(mebibytes: Int): String =
        if (mebibytes == 0) "Automatique"
        else "${"%.1f".format(Locale.FRANCE, mebibytes / 1024.0)} Gio"

    /** Ce que vaut le plafond automatique ici, et ce que fait le plafond. */
    fun memoryCeilingDescription(memory: MachineMemory?): String {
        // Only available memory is read here, not total. A machine that reports only total memory
        // therefore gets the "publishes nothing" sentence, even though the range above still uses
        // that total.
        val available = memory?.availableMebibytes
        // `automaticLimitMebibytes` may return null, and that case is treated the same as having
        // no available memory.
        val automatic = available?.let { SolverMemory.automaticLimitMebibytes(it) }
        // The 2048 MiB left to the session is written into the sentence as a literal and is not
        // read from `SolverMemory`.
        val head =
            if (available == null || automatic == null) {
                "Cette machine ne publie pas ce qu'elle peut prêter, donc rien n'est appliqué tant " +
                        "qu'aucun plafond n'est choisi."
            } else {
                "Automatique vaut ${memoryCeilingValue(automatic)} ici : les " +
                        "${memoryCeilingValue(available)} que le système dit pouvoir prêter, moins " +
                        "${memoryCeilingValue(2048)} laissés " +
                        "à la session."
            }
        // The explanation of what the ceiling does is appended in both cases, after whichever head
        // was chosen.
        return head + " Au-delà du plafond la recherche s'arrête et rend le meilleur build trouvé, " +
                "non prouvé, au lieu de laisser le noyau tuer l'application sans un mot. Le plafond " +
                "porte sur toute l'application et pas sur la seule recherche, parce que c'est ce " +
                "que le noyau regarde. Une recherche lourde, forge et transcendance comprises, a été " +
                "mesurée à ${memoryCeilingValue(2048)} sur " +
                "le catalogue réel : c'est la zone que le curseur marque au départ."
    }

    /** Un choix par serveur connu. */
    fun serverOptions(): List<SelectOption> = GameServer.entries.map(::serverOption)

    /**
     * The option id is the server's numeric id turned into a string; `serverOf` turns it back.
     */
    fun serverOption(server: GameServer): SelectOption = SelectOption(
        id = server.id.toString(),
        name = server.label,
        detail = if (server.isMonoAccount) "mono-compte" else "multi-comptes",
    )

    /**
     * A non-numeric id gives null before any lookup happens; a numeric id is resolved by
     * `GameServer.byId`.
     */
    fun serverOf(optionId: String): GameServer? = optionId.toIntOrNull()?.let(GameServer::byId)

    /** La ligne que l'état des prix doit rendre, ou `null`. */
    fun priceSyncState(state: PriceSyncState, isEnabled: Boolean, hasServer: Boolean, nowEpochMilli: Long): String? =
        when (state) {
            // `Off` shows a prompt only when the feature is on but no server is chosen, and
            // returns null otherwise to hide the line. `Checking` with no previous catalogue is a
            // first download rather than a re-check.
            PriceSyncState.Off ->
                if (isEnabled && !hasServer) "Choisis ton serveur pour commencer." else null

            is PriceSyncState.Checking ->
                if (state.previous == null) "Téléchargement…" else "Vérification…"

            is PriceSyncState.Ready -> readySentence(state, nowEpochMilli)

            is PriceSyncState.Failed -> failedSentence(state)
        }

    /** La ligne que l'état de la capture doit rendre, ou `null`. */
    fun captureState(state: CaptureState, isEnabled: Boolean, hasServer: Boolean, nowEpochMilli: Long): String? =
        when (state) {
            // Capture follows the same `Off` rule as price sync. A `Failed` state caused by
            // `Unsupported` is reported as refused administrator permission; any other error is
            // worded through `captureErrorWords`.
            CaptureState.Off -> if (isEnabled && !hasServer) "Choisis ton serveur pour commencer." else null
            is CaptureState.DriverMissing -> driverMissing(state.platform)
            is CaptureState.Listening -> listeningSentence(state, nowEpochMilli)

            is CaptureState.Failed ->
                if (state.error is DomainError.Unsupported) "Autorisation administrateur refusée. " +
                        "Réactive l'option pour la redemander."
                else "Écoute interrompue : ${captureErrorWords(state.error)}. " +
                        "Nouvel essai dans un instant."
        }

    /**
     * Ce que l'option « collecter en arrière-plan » doit raconter quand elle
     * n'a pas pu faire ce qu'elle promettait.
     */
    fun backgroundServiceNotice(error: DomainError): String = when (error) {
        is DomainError.Unsupported ->
            if (error.capability == "elevation") "Autorisation administrateur refusée. Réactive l'option pour la redemander."
            else "Service non installé : lance l'application installée."

        else -> "Le service n'a pas pu être modifié. Réactive l'option pour réessayer."
    }

    /**
     * Ce que l'option « collecter en arrière-plan » raconte de son service,
     * ou `null` sans statut.
     */
    fun backgroundServiceState(status: StartupServiceStatus?, isEnabled: Boolean, nowEpochMilli: Long): String? {
        // No status means no line at all.
        if (status == null) return null
        // An unsupported service is reported before the capture state is looked at.
        if (!status.service.supported) return "Service non installé : lance l'application installée."
        val capture = status.capture
        // The capture state is checked before `isEnabled` and registration, so a listening or
        // failed capture is reported even while the option is off.
        return when {
            capture is CaptureState.Listening -> serviceListeningSentence(capture)
            capture is CaptureState.DriverMissing ->
                "Service démarré mais la capture n'a pas pu s'ouvrir."
            capture is CaptureState.Failed ->
                if (capture.error is DomainError.Unsupported) "Autorisation administrateur refusée. " +
                        "Réactive l'option pour la redemander."
                else "Service interrompu ; il repartira à la prochaine ouverture de session."

            // Below this point the capture is neither listening nor failed, so only the option
            // flag and the registration decide the sentence.
            !isEnabled -> "Service arrêté."

            // A registered service with an idle capture is waiting for the game to run.
            status.service.registered -> "Service en attente : rien reçu tant que Dofus ne tourne pas."

            else -> "Service non enregistré : active « Collecter en arrière-plan » pour qu'il se lance à l'ouverture de session."
        }
    }

    private fun serviceListeningSentence(state: CaptureState.Listening): String {
        // A null server means the capture has not yet identified it.
        val label = state.server?.label ?: "serveur en cours de reconnaissance"
        // Averages and listings are counted together: 0 and 1 get fixed wording, and larger totals
        // are grouped, for example 3 + 1200 gives 1203 prices.
        val sent = state.sentAverages + state.sentListings
        val counts = when (sent) {
            0 -> "rien envoyé pour l'instant"
            1 -> "1 prix envoyé"
            else -> "${grouped(sent)} prix envoyés"
        }

        return "Service actif : à l'écoute depuis ${DateText.time(state.startedAtEpochMilli)}, " +
                "$label, $counts."
    }

    private fun readySentence(state: PriceSyncState.Ready, nowEpochMilli: Long): String {
        // The check time is phrased relative to `nowEpochMilli`, which the caller passes in.
        val checked = DateText.relative(state.checkedAtEpochMilli, nowEpochMilli)
        // An empty result names the server, because zero prices is a real answer for that server.
        return if (state.itemCount == 0) "Aucun prix connu sur ${state.server.label} pour " +
                "l'instant, vérifié $checked."
        else "Catalogue à jour : ${grouped(state.itemCount)} objets, vérifié $checked."
    }

    private fun failedSentence(state: PriceSyncState.Failed): String {
        val previous = state.previous
        // When an earlier catalogue exists, the suffix tells the user it stays in use and gives
        // its size.
        val kept = if (previous == null) ""
        else " Le catalogue précédent reste en place (${grouped(previous.itemCount)} objets)."
        return "Prix indisponibles : ${errorWords(state.error)}.$kept"
    }

    /**
     * Builds "head, counts[, last reading]." and then an optional sentence about the last rejected
     * send.
     */
    private fun listeningSentence(state: CaptureState.Listening, nowEpochMilli: Long): String {
        val sent = state.sentAverages + state.sentListings
        val head = "À l'écoute du jeu depuis ${DateText.time(state.startedAtEpochMilli)}"
        val counts = when (sent) {
            0 -> "rien d'envoyé pour l'instant"
            1 -> "1 prix envoyé"
            else -> "${grouped(sent)} prix envoyés"
        }

        val lastObservation = state.lastObservationAtEpochMilli
        val seen =
            if (lastObservation == null) "" else ", dernier relevé ${DateText.relative(lastObservation, nowEpochMilli)}"
        val lastFailure = state.lastFailure
        // The last rejected send reuses the general `errorWords`, not the capture-specific
        // wording.
        val failure = if (lastFailure == null) "" else " Dernier envoi refusé : ${errorWords(lastFailure)}."
        return "$head, $counts$seen.$failure"
    }

    /**
     * Each supported platform gets its own setup instruction, and `OTHER` gets a plain
     * unavailability sentence.
     */
    private fun driverMissing(platform: CapturePlatform): String = when (platform) {
        CapturePlatform.WINDOWS ->
            "Capture indisponible : Dostuff n'a pas pu préparer l'écoute. Relance Dostuff."

        CapturePlatform.LINUX ->
            "Bibliothèque de capture absente : installe libpcap et accorde le droit de capturer " +
                    "(CAP_NET_RAW ou root), puis relance Dostuff."

        CapturePlatform.MAC ->
            "Capture indisponible : l'accès aux interfaces réseau (BPF) manque. " +
                    "Relance Dostuff avec les droits nécessaires."

        CapturePlatform.OTHER -> "Capture indisponible sur ce système."
    }

    /** Comme [errorWords], mais une panne de stockage y devient l'arrêt de la lecture des paquets. */
    private fun captureErrorWords(error: DomainError): String =
        when (error) {
            is DomainError.Storage -> "la lecture des paquets s'est arrêtée"
            else -> errorWords(error)
        }

    /** L'échec dit en mots simples, sans vocabulaire HTTP. */
    private fun errorWords(error: DomainError): String = when (error) {
        is DomainError.NotFound -> "le service ne connaît pas ce serveur"
        is DomainError.Validation -> "le service a refusé la demande (${error.reason})"
        is DomainError.Storage -> "le service n'a pas répondu"
        is DomainError.Unsupported -> "cette fonction n'est pas disponible ici"
        is DomainError.Unknown -> "une erreur inattendue s'est produite"
    }

}
