/*
 * Turns optimizer requests, results and live solver telemetry into the French strings and
 * design-system models that the calculator page displays. The object holds no mutable state of its
 * own, and every function works only from its arguments. `number`, `elapsed`, `nameOf` and
 * `pluriel` are the shared formatting helpers that the higher-level builders call. `ledger`,
 * `chips`, `forgeCard`, `transcendenceCard` and `provenMeta` read a finished `OptimizationResult`,
 * while `ledgerOf`, `requestIntent` and `attackLedger` work from the request itself.
 * `machineLoad`, `lanes` and `trace` shape progress telemetry, and the condition helpers walk
 * `EquipCondition` trees to find opaque codes outside `DECIDABLE`.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.designsystem.molecule.PortfolioLane
import fr.selsalin.dostuff.designsystem.organism.MachineLoad
import fr.selsalin.dostuff.designsystem.organism.ProofChip
import fr.selsalin.dostuff.designsystem.organism.ProofLedgerRow
import fr.selsalin.dostuff.designsystem.organism.ProofTrace
import fr.selsalin.dostuff.designsystem.organism.SummaryCard
import fr.selsalin.dostuff.designsystem.organism.SummaryLine
import fr.selsalin.dostuff.designsystem.organism.ThresholdGroup
import fr.selsalin.dostuff.designsystem.organism.ThresholdOption
import fr.selsalin.dostuff.designsystem.organism.forgeWeightText
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.ConditionOperand
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipCondition
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.TranscendenceTier
import fr.selsalin.dostuff.domain.model.optimize.ConstraintOutcome
import fr.selsalin.dostuff.domain.model.optimize.ForgePolicy
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.OptimizationResult
import fr.selsalin.dostuff.domain.model.optimize.SolverMemory
import fr.selsalin.dostuff.domain.model.optimize.StatSubstitution
import fr.selsalin.dostuff.domain.model.optimize.SubsolverActivity
import fr.selsalin.dostuff.domain.model.optimize.TranscendencePolicy
import fr.selsalin.dostuff.domain.usecase.damage.ComputeDamageUseCase
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaLabels
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels
import java.math.BigDecimal
import java.util.Locale

/**
 * Les textes affichés par le calculateur, réunis en un seul objet.
 */
object CalculatorLabels {

    /**
     * Les caractéristiques proposées au choix, dans l'ordre d'affichage.
     */
    val PICKABLE: List<Int> = listOf(
        0, 11, 12, 10,
        15, 13, 14,
        25, 18, 1, 23,
        19, 26, 44, 48,
    )

    /**
     * Les substituts proposés au choix.
     */
    val SUBSTITUTES: List<StatSubstitution> = listOf(
        StatSubstitution.CRITICAL_DAMAGE,
        StatSubstitution.TRAP_POWER,
        StatSubstitution.TRAP_DAMAGE,
    )

    /**
     * Les codes de conditions opaques qui restent décidables ; les autres
     * comptent comme conditions externes.
     */
    private val DECIDABLE = setOf("BI", "PG", "PL", "Pk", "PO", "OS", "PX", "PN")

    /**
     * Un score lisible : en centièmes de dégâts quand [damage] est vrai,
     * sinon un nombre groupé par milliers avec des espaces.
     */
    fun score(value: Long, damage: Boolean): String =
        if (damage) {
            // The value is stored in hundredths, so 12345 splits into 123 whole units and a
            // remainder of 45, which is padded to two digits and shown as "123,45 dégâts".
            val cents = value / 100
            val reste = value % 100
            "${number(cents)},${reste.toString().padStart(2, '0')} dégâts"
        } else {
            // Outside damage mode the value is shown as a whole number with space grouping; for
            // example, 1234567 becomes "1 234 567".
            number(value)
        }

    /**
     * Requests that are missing, or that do not use hundredths, fall back to plain grouping.
     * Otherwise `BigDecimal.valueOf(value, 2)` moves the point two places, so 12345 renders as
     * "123,45".
     */
    fun objectiveScore(value: Long, request: OptimizationRequest?): String {
        if (request == null || !request.usesHundredths) return number(value)
        // The unit depends on the request. An objective-only request with no damage setting is a
        // mixed score, so it uses "points de score"; every other hundredths request uses "dégâts
        // cumulés".
        val unit = if (request.damage == null && request.objective.isNotEmpty()) "points de score"
            else "dégâts cumulés"
        return BigDecimal.valueOf(value, 2).toPlainString().replace('.', ',') + " " + unit
    }

    /**
     * Builds the one-line intent of a request. With no damage targets it is just the objective
     * intent. With targets it names the sum of strikes, and if there are also objective lines and
     * no damage setting, it chains both parts.
     */
    fun requestIntent(request: OptimizationRequest, characteristics: List<Characteristic>): String {
        val strikes = request.damageTargets
        if (strikes.isEmpty()) return objectiveIntent(request.objective, characteristics)
        val damage = "maximiser la somme de " + strikes.joinToString(" + ") { it.source.name } + " (poids égaux)"
        if (request.damage == null && request.objective.isNotEmpty()) {
            // The connector reflects the strategy. Lexicographic order puts the objective first
            // and the damage after it, while weighted mode adds the damage into the same score.
            val join = if (request.strategy == ObjectiveStrategy.LEXICOGRAPHIC) ", puis "
                else " ; ajouter au score : "
            return objectiveIntent(request.objective, characteristics) + join + damage
        }
        return damage
    }

    /**
     * Produces one ledger row per damage target, in request order. The obtained column shows "-"
     * whenever `stats` is null, because no damage is computed without a stat sheet.
     */
    fun attackLedger(
        request: OptimizationRequest?,
        stats: BuildStats?,
        build: BuildDefinition?,
    ): List<ProofLedgerRow> =
        (request?.damageTargets ?: emptyList()).map { question ->
            val value = stats?.let { current ->
                // Les modificateurs de sorts de tout l'équipement porté s'appliquent au coup.
                val modifiers = (build?.loadout?.equipped ?: emptyList()).flatMap { it.spellModifiers }
                // Each strike is rebuilt with the spell modifiers from every equipped item before
                // it is scored. A missing build contributes no modifiers at all.
                val strike = question.strike.withSpellModifiers(modifiers)
                question.score(
                    ComputeDamageUseCase().invoke(strike, current, question.context, question.target),
                )
            }
            // Every damage row is labelled with equal weight and is never marked exact. The score
            // goes through `score(..., true)`, so it is read as hundredths of damage.
            ProofLedgerRow(
                question.source.name,
                null,
                "Dégâts moyens · même poids",
                value?.let { score(it, true) } ?: "-",
                false,
            )
        }

    /**
     * Wraps the stuff threshold groups for the target picker; an empty group list is returned as
     * is.
     */
    fun toTargetGroups(
        characteristics: List<Characteristic>,
        icons: Map<Int, ByteArray>,
        templates: Map<Int, EffectTemplate>,
    ): List<ThresholdGroup> {
        // An empty map is passed as the third argument, so the grouping here never receives
        // whatever that parameter carries.
        val groups = StuffLabels.toThresholdGroups(characteristics, icons, emptyMap(), templates)
        val first = groups.firstOrNull() ?: return groups
        // La vie (0) s'ajoute en tête du premier groupe si aucun groupe ne la propose déjà.
        if (groups.any { group -> group.options.any { it.characteristicId == 0 } }) return groups
        // The synthetic life option reuses the name and icon lookups by id 0. It goes before the
        // existing options of the first group only, and the other groups are kept in order.
        val life = ThresholdOption(0, nameOf(0, characteristics), icon = icons[0])
        return listOf(first.copy(options = listOf(life) + first.options)) + groups.drop(1)
    }

    /**
     * Returns a note only when the objective asks for both life (id 0) and Vitality; in every
     * other case it returns null.
     */
    fun lifeAndVitalityNote(objective: List<ObjectiveLine>, strategy: ObjectiveStrategy): String? {
        val asked = objective.map { it.characteristicId }.toSet()
        if (0 !in asked) return null
        if (PrimaryCharacteristic.VITALITY.characteristicId !in asked) return null
        // The `when` covers both strategies with no `else`, so adding a strategy forces a new
        // sentence here.
        val consequence = when (strategy) {
            ObjectiveStrategy.WEIGHTED -> "la Vitalité porte donc les deux poids à la fois"
            ObjectiveStrategy.LEXICOGRAPHIC -> "la seconde des deux ne départage donc jamais rien"
        }
        return "Un point de Vitalité vaut un point de vie, et rien d'autre n'en donne : $consequence."
    }

    /**
     * Every display name in this object goes through this helper, so the lookup rule lives in one
     * place.
     */
    fun nameOf(characteristicId: Int, characteristics: List<Characteristic>): String =
        EncyclopediaLabels.characteristicName(characteristicId, characteristics)

    /**
     * Groups digits in threes by reversing the string. For -1234567, the sign is set aside,
     * "1234567" is reversed to "7654321", chunked into "765", "432" and "1", joined with spaces,
     * and reversed back to "1 234 567" before the sign is put back in front.
     */
    fun number(value: Long): String {
        val chiffres = value.toString()
        val signe = if (chiffres.startsWith("-")) "-" else ""
        val corps = chiffres.trimStart('-').reversed().chunked(3)
            .joinToString(" ").reversed()
        return signe + corps
    }
    /**
     * Formats as minutes:seconds,milliseconds; for example, 83456 ms becomes "01:23,456". Minutes
     * are not wrapped into hours, so 3 600 000 ms shows as "60:00,000".
     */
    fun elapsed(millis: Long): String =
        "%02d:%02d,%03d".format(millis / 60_000, (millis % 60_000) / 1_000, millis % 1_000)

    fun objectiveName(objective: List<ObjectiveLine>, characteristics: List<Characteristic>): String =
        objective.joinToString(" + ") { nameOf(it.characteristicId, characteristics) }

    /**
     * Le nom de la stratégie d'objectif.
     */
    fun strategyName(strategy: ObjectiveStrategy): String = when (strategy) {
        // Returns the display name for the given strategy.
        ObjectiveStrategy.WEIGHTED -> "Pondérée"
        ObjectiveStrategy.LEXICOGRAPHIC -> "Lexicographique"
    }

    /**
     * L'en-tête de la colonne d'objectif : un poids en pondéré, un rang en
     * lexicographique.
     */
    fun objectiveColumn(strategy: ObjectiveStrategy): String = when (strategy) {
        // The column header follows the strategy, because lexicographic lines carry an order
        // rather than a weight.
        ObjectiveStrategy.WEIGHTED -> "poids"
        ObjectiveStrategy.LEXICOGRAPHIC -> "rang"
    }

    /**
     * Zero gives "aucune". The lexicographic form adds "dans l'ordre" because the order of the
     * lines matters in that mode.
     */
    fun objectiveCount(count: Int, strategy: ObjectiveStrategy): String =
        if (count == 0) "aucune"
        else if (strategy == ObjectiveStrategy.LEXICOGRAPHIC) "$count ${pluriel(count, "statistique")}, dans l'ordre"
        else "$count ${pluriel(count, "statistique")}"
    /**
     * Zero gives "aucune"; for example, a count of 3 becomes "3 imposées".
     */
    fun minimumCount(count: Int): String =
        if (count == 0) "aucune" else "$count ${pluriel(count, "imposée")}"
    /**
     * When `assume` is false, the count is ignored and the text says nothing is assumed. When it
     * is true, zero still reads "aucune".
     */
    fun assumptionCount(assume: Boolean, count: Int): String =
        if (!assume) "rien de supposé"
        else if (count == 0) "aucune"
        else "$count ${pluriel(count, "supposé")}"
    /**
     * Joins the class name and level with a middle dot.
     */
    fun characterSummary(className: String, level: Int): String =
        "$className · niveau $level"
    /**
     * Fixed failure message that points the user to the log location shown in the settings.
     */
    fun searchFailed(): String =
        "La recherche a échoué. Le détail, exception et trace comprises, " +
            "part dans le journal de l'application ; la ligne « Journal » " +
            "des réglages, famille « Avancé », dit où il est écrit."

    /**
     * Le message affiché quand la recherche s'arrête au plafond mémoire,
     * avec ce qui reste montré.
     */
    fun memoryCeilingReached(ceilingMebibytes: Int, keptBest: Boolean): String {
        // The ceiling is converted from MiB to GiB with integer division; for example, 4096
        // becomes "4 Gio".
        val plafond = "${number((ceilingMebibytes / 1024).toLong())} Gio"
        // The second sentence depends on whether a best build had been found before the stop.
        val reste = if (keptBest) "Le meilleur build trouvé reste affiché, non prouvé."
            else "Aucun build n'avait encore été trouvé."
        return "Recherche arrêtée au plafond mémoire de $plafond. " +
            "$reste La limite se règle dans Réglages, famille « Calculateur »."
    }

    /**
     * L'intitulé du bouton d'export.
     */
    fun exportButton(alreadyExported: Boolean): String =
        if (alreadyExported) "Exporter à nouveau" else "Exporter cette recherche"

    /**
     * Puts the given path into the export confirmation.
     */
    fun exportedTo(path: String): String = "Recherche exportée dans $path"

    /**
     * Avertit quand la Puissance est demandée en même temps que des lignes
     * élémentaires qui la comptent déjà.
     */
    fun powerAlreadyCountedNote(objective: List<ObjectiveLine>): String? {
        // Works on the set of requested ids, so duplicate objective lines count once.
        val demandees = objective.map { it.characteristicId }.toSet()
        // No note is produced unless Power itself is among the requested lines.
        if (StatSubstitution.POWER.sourceCharacteristicId !in demandees) return null
        // Counts how many of Power's target lines are also requested. A count of zero ends the
        // function with null through the elvis return.
        val dans = StatSubstitution.POWER.targetCharacteristicIds
            .count { it in demandees }
            .takeIf { it > 0 }
            ?: return null
        // The wording is singular for one overlapping line and names the count otherwise; for
        // example, 3 gives "chacune des 3 lignes élémentaires".
        val ou = if (dans == 1) "la ligne élémentaire demandée" else "chacune des $dans lignes élémentaires"
        return "La Puissance est déjà comptée dans $ou : sa propre ligne l'ajoute une fois de plus."
    }

    /**
     * The `when` lists all four substitutions with no `else`, so a new substitution must get a
     * name here.
     */
    fun substituteName(substitution: StatSubstitution): String = when (substitution) {
        StatSubstitution.POWER -> "Puissance"
        StatSubstitution.CRITICAL_DAMAGE -> "Dommages critiques"
        StatSubstitution.TRAP_POWER -> "Puissance Pièges"
        StatSubstitution.TRAP_DAMAGE -> "Dommages Pièges"
    }

    /**
     * Gives a one-sentence description of what each substitute counts toward.
     */
    fun substituteDescription(substitution: StatSubstitution): String = when (substitution) {
        StatSubstitution.POWER -> "Compte pour Force, Intelligence, Chance et Agilité, le même point pour toutes à la fois."
        StatSubstitution.CRITICAL_DAMAGE -> "Comptent pour les cinq lignes de dommages élémentaires."
        StatSubstitution.TRAP_POWER -> "Compte pour les quatre élémentaires."
        StatSubstitution.TRAP_DAMAGE -> "Comptent pour les cinq lignes de dommages élémentaires."
    }

    /**
     * La limite de chaque substitut.
     */
    fun substituteCaveat(substitution: StatSubstitution): String = when (substitution) {
        // Gives one caveat sentence for each substitute.
        StatSubstitution.POWER -> "Dégâts seulement : ni prospection, ni pods, ni tacle, ni soins."
        StatSubstitution.CRITICAL_DAMAGE -> "Coups critiques seulement."
        StatSubstitution.TRAP_POWER -> "Pièges seulement."
        StatSubstitution.TRAP_DAMAGE -> "Pièges seulement."
    }
    /**
     * A disabled setting reads "aucun" even when `count` is non-zero.
     */
    fun substituteCount(allow: Boolean, count: Int): String =
        if (allow && count != 0) "$count ${pluriel(count, "autorisé")}" else "aucun"

    /**
     * Handles singular and plural by hand for 0 and 1; any other count, negatives included, takes
     * the plural form.
     */
    fun substituteButton(count: Int): String = when (count) {
        0 -> "Aucun substitut autorisé"
        1 -> "1 substitut autorisé"
        else -> "$count substituts autorisés"
    }

    /**
     * Fixed explanatory text shown beside the transcendence setting.
     */
    fun transcendenceHint(): String =
        "Réussite à 100 % si la pose est autorisée : niveau et plafond de ligne compatibles, " +
        "aucun over ni exo avant la pose. " +
        "Une seule rune verrouille ensuite toute la forge de l'objet. " +
        "La remise aux jets naturels reste possible avant sa pose. " +
        "Le budget d'over/exo ci-dessus ne modifie pas ces conditions."

    /**
     * Returns null when the build has no transcendence runes. Otherwise it pluralises by hand, so
     * 1 gives "1 rune de transcendance" and 3 gives "3 runes de transcendance".
     */
    fun transcendenceSummary(result: OptimizationResult): String? =
        result.build.transcendences.size.takeIf { it > 0 }
            ?.let { "$it rune${if (it > 1) "s" else ""} de transcendance" }
    /**
     * Lists the forge work for each occupied loadout position, in loadout order.
     */
    fun forgeCard(
        result: OptimizationResult,
        characteristics: List<Characteristic>,
        effectTemplates: Map<Int, EffectTemplate>,
    ): SummaryCard {
        // A position is skipped when its forge is empty or when `forgeNote` returns null, so only
        // positions with something to show get a line.
        val lines = result.build.loadout.occupied.mapNotNull { (position, item) ->
            val forge = result.build.forgeAt(position)
            // An empty forge is skipped here, before any naturals are computed.
            if (forge.isEmpty) return@mapNotNull null
            // The item's natural rolls are resolved once and reused for both the note and the
            // weight.
            val mine = ItemNaturals.of(item, effectTemplates)
            // Positions with no note are dropped, even when their forge is not empty.
            val note = StuffLabels.forgeNote(forge, mine, characteristics) ?: return@mapNotNull null
            // When the weight cannot be computed, the value column shows "-" instead of a weight.
            SummaryLine(
                label = "${item.name} · $note",
                value = (forge.weight(mine)
                    ?.let { "${forgeWeightText(it)} poids" } ?: "-"),
            )
        }
        // The card is never empty: with no lines at all, it gets a single placeholder line.
        return SummaryCard(
            title = "Ce qu'il faut forger",
            lines = lines.ifEmpty { listOf(SummaryLine("Aucune forge nécessaire", "- ")) },
        )
    }

    /**
     * Lists the transcendence rune placed on each occupied position; positions without a rune are
     * skipped.
     */
    fun transcendenceCard(result: OptimizationResult, characteristics: List<Characteristic>): SummaryCard {
        // Lines follow loadout order, one per position that holds a rune.
        val lines = result.build.loadout.occupied.mapNotNull { (position, item) ->
            val rune = result.build.transcendenceAt(position) ?: return@mapNotNull null
            // Maps each tier to its display fragment; for example, `PATA` becomes "Rune Pa Ta".
            val fragment = "Rune ${
                when (rune.tier) {
                    TranscendenceTier.TA -> "Ta"
                    TranscendenceTier.PATA -> "Pa Ta"
                    TranscendenceTier.RATA -> "Ra Ta"
                }
            }"
            // The value pairs the granted amount with the characteristic name, such as "+5
            // <name>".
            SummaryLine(
                "${item.name} · $fragment",
                "+${rune.grant} ${nameOf(rune.characteristicId, characteristics)}",
            )
        }
        // The card falls back to a single placeholder line when no position holds a rune.
        return SummaryCard(
            title = "Runes de transcendance",
            lines = lines.ifEmpty { listOf(SummaryLine("Aucune transcendance nécessaire", "- ")) },
        )
    }
    /**
     * The slot index is shown, one-based, only for slots that hold more than one item. For
     * example, index 0 in a slot of capacity 2 reads "... 1", while a single-capacity slot shows
     * no number.
     */
    fun pinTitle(position: LoadoutPosition): String {
        val slot = StuffLabels.slotName(position.slot)
        return if (position.slot.capacity > 1) {
            "Épingler - $slot ${position.index + 1}"
        } else {
            "Épingler - $slot"
        }
    }

    /**
     * Zero pinned items give an empty string rather than null, so callers get text in every case.
     */
    fun pinnedNote(count: Int): String = when (count) {
        0 -> ""
        1 -> "1 objet épinglé, en bordure vive : imposé à la preuve. Clic droit pour le relâcher."
        else -> "$count objets épinglés, en bordure vive : imposés à la preuve. Clic droit pour en relâcher un."
    }
    /**
     * Used when a search stops before its best value meets the bound.
     */
    fun stoppedMeta(elapsedMillis: Long): String =
        "${elapsed(elapsedMillis)} de recherche · la borne supérieure n'a pas été rejointe"
    /**
     * Marks the outcome as proven infeasible rather than abandoned.
     */
    fun infeasibleMeta(elapsedMillis: Long): String =
        "${elapsed(elapsedMillis)} · démontré, pas abandonné"
    /**
     * `isSearching` is checked first, so a running search is never titled as proven even if
     * `isProven` is true.
     */
    fun sheetTitle(isProven: Boolean, isSearching: Boolean): String = when {
        isSearching -> "Feuille du meilleur trouvé"
        isProven -> "Feuille complète du stuff"
        else -> "Feuille du meilleur trouvé, non prouvé"
    }

    /**
     * Lower-cases each name in the French locale and adds "×w" only when the weight differs from
     * 1; for example, weight 2 gives "force ×2".
     */
    fun objectiveIntent(objective: List<ObjectiveLine>, characteristics: List<Characteristic>): String =
        if (objective.isEmpty()) {
            "Aucun objectif : n'importe quel stuff valide répond"
        } else {
            "maximiser " + objective.joinToString(" et ") { line ->
                nameOf(line.characteristicId, characteristics).lowercase(Locale.FRANCE) +
                    if (line.weight != 1) " ×${line.weight}" else ""
            }
        }

    /**
     * `listOfNotNull` drops the forge weight when forge is disabled. It drops the rune summary
     * when transcendence is disabled or no rune is placed, and the remaining parts are joined with
     * middle dots.
     */
    fun provenMeta(
        result: OptimizationResult,
        forge: ForgePolicy,
        transcendence: TranscendencePolicy,
    ): String = listOfNotNull(
        "${elapsed(result.solveMillis)} de preuve",
        "${number(result.candidateCount.toLong())} candidats",
        "${forgeWeightText(result.forgeWeight)} poids de forge".takeIf { forge.isEnabled },
        transcendenceSummary(result)?.takeIf { transcendence.isEnabled },
        "zéro écarté par heuristique",
    ).joinToString(" · ")

    /**
     * Les contraintes imposées, puis les substituts comptés, en pastilles.
     */
    fun chips(
        result: OptimizationResult,
        characteristics: List<Characteristic>,
        icons: Map<Int, ByteArray>,
        substitutions: Set<StatSubstitution>,
    ): List<ProofChip> {
        // Gives one chip per constraint outcome. Binding constraints are flagged as exact.
        val imposed = result.constraints.map { outcome ->
            ProofChip(
                label = "${nameOf(outcome.characteristicId, characteristics)} ${proofChipValue(outcome)}",
                icon = icons[outcome.characteristicId],
                isExact = outcome.isBinding,
            )
        }
        // Adds one chip per substitute that `StatSubstitution.counted` returns for the given set;
        // these chips are never exact.
        val counted = StatSubstitution.counted(substitutions).map { substitute ->
            ProofChip(
                label = "${nameOf(substitute.sourceCharacteristicId, characteristics)} comptée",
                icon = icons[substitute.sourceCharacteristicId],
                isExact = false,
            )
        }
        // Imposed chips always come before counted ones.
        return imposed + counted
    }

    /**
     * The margin is achieved minus required; for example, required 100 and achieved 130 give "130
     * · marge +30".
     */
    private fun proofChipValue(outcome: ConstraintOutcome): String =
        if (outcome.isBinding) "${number(outcome.achieved.toLong())} · exact"
        else "${number(outcome.achieved.toLong())} · marge +${number((outcome.achieved - outcome.required).toLong())}"
    /**
     * Rows come in a fixed order: constraint outcomes first, then the objective lines, then one
     * assumption row.
     */
    fun ledger(
        result: OptimizationResult, objective: List<ObjectiveLine>,
        characteristics: List<Characteristic>, icons: Map<Int, ByteArray>,
        substitutions: Set<StatSubstitution>,
    ): List<ProofLedgerRow> {
        // Both branches append the substituted detail, so any substitute share shows whether the
        // constraint is binding or not.
        val imposed = result.constraints.map { outcome ->
            ProofLedgerRow(
                name = nameOf(outcome.characteristicId, characteristics),
                icon = icons[outcome.characteristicId],
                asked = "au moins ${number(outcome.required.toLong())}",
                obtained = if (outcome.isBinding) {
                    "exactement ${number(outcome.achieved.toLong())}" +
                        substitutedDetail(outcome.substituted, characteristics)
                } else {
                    "${number(outcome.achieved.toLong())}, marge +${number((outcome.achieved - outcome.required).toLong())}" +
                        substitutedDetail(outcome.substituted, characteristics)
                },
                isExact = outcome.isBinding,
            )
        }
        // A characteristic absent from the result sheet is shown as 0.
        val demandees = objective.map { line ->
            val brut = result.sheet[line.characteristicId] ?: 0
            // Only characteristics that have a useful ceiling can be split. With a ceiling of 100
            // and a raw value of 140, the row reads "100 utiles sur 140".
            val plafond = CharacteristicIds.usefulCeilings[line.characteristicId]
            ProofLedgerRow(
                name = nameOf(line.characteristicId, characteristics),
                icon = icons[line.characteristicId],
                asked = "maximiser" + if (line.weight != 1) " ×${line.weight}" else "",
                // Au-delà du plafond utile, on montre la part utile à côté du brut.
                obtained = if (plafond != null && brut > plafond) {
                    "${number(plafond.toLong())} utiles sur ${number(brut.toLong())}"
                } else {
                    // Without a ceiling, or at or below it, the raw value is shown alone.
                    number(brut.toLong())
                },
                isExact = false,
            )
        }
        // The assumption row is exact only when no item was assumed; otherwise it shows how many
        // item ids were assumed.
        val supposition = ProofLedgerRow(
            name = "Sous hypothèse", icon = null, asked = "conditions non décidables",
            obtained = if (result.assumedItemIds.isEmpty()) "0 · optimum inconditionnel" else
                number(result.assumedItemIds.size.toLong()),
            isExact = result.assumedItemIds.isEmpty(),
        )
        return imposed + demandees + supposition
    }

    /**
     * Le registre d'une demande, rempli avec les valeurs déjà atteintes
     * quand il y en a.
     */
    fun ledgerOf(
        request: OptimizationRequest, characteristics: List<Characteristic>,
        icons: Map<Int, ByteArray>, values: Map<Int, Int>?,
    ): List<ProofLedgerRow> {
        // Builds the same layout as `ledger`, but from the request, so it can be shown before a
        // result exists. A null `values` map turns every obtained cell into "-".
        val imposed = request.minimums.map { (characteristicId, required) ->
            val atteint = values?.get(characteristicId)
            // A minimum is marked exact only when a reached value exists and equals the required
            // value.
            ProofLedgerRow(
                name = nameOf(characteristicId, characteristics),
                icon = icons[characteristicId],
                asked = "au moins ${number(required.toLong())}",
                obtained = atteint?.let { number(it.toLong()) } ?: "-",
                isExact = atteint != null && atteint == required,
            )
        }
        // Objective rows are never exact; they show the reached value or "-".
        val demandees = request.objective.map { line ->
            val atteint = values?.get(line.characteristicId)
            ProofLedgerRow(
                name = nameOf(line.characteristicId, characteristics),
                icon = icons[line.characteristicId],
                asked = "maximiser" + if (line.weight != 1) " ×${line.weight}" else "",
                obtained = atteint?.let { number(it.toLong()) } ?: "-",
                isExact = false,
            )
        }
        // Unlike `ledger`, this adds no assumption row.
        return imposed + demandees
    }
    /**
     * Builds the machine-load gauge from per-core loads and resident memory; all memory figures
     * are in MiB.
     */
    fun machineLoad(
        coreLoads: List<Float>,
        residentMebibytes: Int,
        availableMebibytes: Int?,
        chosenMebibytes: Int,
    ): MachineLoad? {
        // With no core data and zero resident memory, no gauge is shown.
        if (coreLoads.isEmpty() && residentMebibytes == 0) return null
        // La barre se mesure contre la mémoire disponible, sinon le plafond,
        // sinon l'occupation elle-même.
        val ceiling = SolverMemory.effectiveLimitMebibytes(chosenMebibytes, availableMebibytes)
        // `coerceAtLeast(1)` keeps the ratios from dividing by zero. For example, with no
        // available figure, a 4096 ceiling and 1024 resident, the memory ratio is 0.25 and the
        // wall sits at 1.0.
        val reference = (availableMebibytes ?: (ceiling ?: residentMebibytes)).coerceAtLeast(1)

        // The caption names the ceiling when one exists and otherwise says there is no ceiling.
        return MachineLoad(
            coreLoads = coreLoads,
            memoryValue = mebibytesLabel(residentMebibytes),
            memoryCaption = ceiling?.let { "mémoire · plafond ${mebibytesLabel(it)}" }
                ?: "mémoire · sans plafond",
            memoryRatio = residentMebibytes.toFloat() / reference,
            // Sans plafond, pas de mur à dessiner.
            memoryCeiling = ceiling?.let { it.toFloat() / reference },
        )
    }

    /**
     * Converts MiB to GiB with one decimal and a French comma; for example, 1536 becomes "1,5
     * Gio".
     */
    private fun mebibytesLabel(mebibytes: Int): String =
        String.format(Locale.FRANCE, "%.1f Gio", mebibytes / 1024.0)
    /**
     * Shows at most the first 8 subsolvers. Each bar is scaled against the top contribution across
     * the whole portfolio, including lanes that are not shown.
     */
    fun lanes(portfolio: List<SubsolverActivity>): List<PortfolioLane> {
        // An empty portfolio gives a leader of 0, and every ratio is then 0 instead of a division
        // by zero.
        val leader = portfolio.maxOfOrNull { it.contributions } ?: 0
        return portfolio.take(8).map { lane ->
            PortfolioLane(
                name = lane.name,
                ratio = if (leader == 0) 0f else lane.contributions.toFloat() / leader,
                note = laneNote(lane),
                isDone = lane.isDone,
            )
        }
    }

    /**
     * Pairs with the 8-lane cut in `lanes`; for example, 11 subsolvers give "et 3 autres
     * stratégies".
     */
    fun lanesNote(portfolio: List<SubsolverActivity>): String? {
        // With 8 or fewer lanes this difference is zero or negative, and `takeIf` turns it into
        // null.
        val left = portfolio.size - 8
        return left.takeIf { it > 0 }
            ?.let { "et $it ${pluriel(it, "autre")} ${pluriel(it, "stratégie")}" }
    }

    /**
     * The combined case is checked first; a lane that found neither the first nor the best
     * solution gets no note.
     */
    private fun laneNote(lane: SubsolverActivity): String? = when {
        lane.foundFirst && lane.foundBest -> "1re et meilleure"
        lane.foundBest -> "meilleure"
        lane.foundFirst -> "1re solution"
        else -> null
    }
    /**
     * Builds three parallel float lists with one entry per sample, in sample order, so index i
     * describes the same moment in all three.
     */
    fun trace(samples: List<ProgressSample>): ProofTrace =
        ProofTrace(
            times = samples.map { it.elapsedMillis.toFloat() },
            best = samples.map { it.best.toFloat() },
            bound = samples.map { it.bound.toFloat() },
        )

    /**
     * Vrai si la condition contient un code opaque que le solveur ne sait
     * pas décider.
     */
    fun hasExternalCondition(condition: EquipCondition?): Boolean = when (condition) {
        // A missing condition never counts as external.
        null -> false
        is EquipCondition.Requirement -> {
            val operand = condition.operand
            // Only opaque operands can be external, and codes in `DECIDABLE` are excluded.
            operand is ConditionOperand.Opaque && operand.code !in DECIDABLE
        }
        is EquipCondition.All -> condition.children.any(::hasExternalCondition)
        is EquipCondition.Any -> condition.children.any(::hasExternalCondition)
    }

    /**
     * Les codes opaques non décidables de la condition, sans doublon.
     */
    fun externalDetail(condition: EquipCondition?): String {
        // Collects every external atom in depth-first order; the result is an empty string when
        // there are none.
        val atoms = mutableListOf<String>()
        // Mirrors the test in `hasExternalCondition`, but collects every match instead of stopping
        // at the first.
        fun walk(node: EquipCondition?) {
            when (node) {
                null -> Unit
                is EquipCondition.Requirement -> {
                    val operand = node.operand
                    if (operand is ConditionOperand.Opaque && operand.code !in DECIDABLE) {
                        // Each match is rendered through the encyclopedia's opaque-line text
                        // rather than as the raw code.
                        atoms += EncyclopediaLabels.opaqueLine(operand)
                    }
                }
                is EquipCondition.All -> node.children.forEach(::walk)
                is EquipCondition.Any -> node.children.forEach(::walk)
            }
        }
        // Walks the tree from the root passed in; a null root adds nothing.
        walk(condition)
        // `distinct` keeps the first occurrence of each repeated line and preserves the walk
        // order.
        return atoms.distinct().joinToString(" · ")
    }
    /**
     * Adds the substitute shares to a constraint's obtained text, or returns nothing when the map
     * is empty.
     */
    private fun substitutedDetail(
        substituted: Map<StatSubstitution, Int>,
        characteristics: List<Characteristic>,
    ): String {
        // An empty map yields an empty suffix, so callers can always concatenate the result.
        if (substituted.isEmpty()) return ""
        // Each entry becomes "<value> de <source name>", joined with "et" in the map's iteration
        // order.
        val forms = substituted.entries.joinToString(" et ") { (substitute, value) ->
            "${number(value.toLong())} de ${nameOf(substitute.sourceCharacteristicId, characteristics)}"
        }
        // Given a single entry of 20, the returned text is ", dont 20 de <name>".
        return ", dont $forms"
    }

    /** Ajoute un « s » au-delà de un. */
    private fun pluriel(count: Int, singulier: String): String =
        if (count > 1) "${singulier}s" else singulier
}
