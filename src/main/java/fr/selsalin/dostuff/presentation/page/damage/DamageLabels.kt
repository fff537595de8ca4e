/*
 * Turns the damage screen's domain data (analysed sources, damage reports, target resistances and
 * build stats) into French display strings and design-system models. The target panel reads a map
 * from resistance keys to entered values, plus two inputs passed separately and placed under
 * negative keys. Source cards and the detailed report both start from an AnalysedSource, whose
 * expected and per-action-point figures arrive as hundredths and go through hundredths or rounded.
 * scaleOf is meant to run over the whole displayed list before card, so every card's bars share
 * one denominator. The object holds no mutable state, and the glyph keys built by glyphs line up
 * with the ids that glyphOf and breakdown produce through elementId.
 */
package fr.selsalin.dostuff.presentation.page.damage

import fr.selsalin.dostuff.designsystem.molecule.SourceCardMetric
import fr.selsalin.dostuff.designsystem.molecule.SourceCardModel
import fr.selsalin.dostuff.designsystem.molecule.SourceCardRange
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.DamageReportModel
import fr.selsalin.dostuff.designsystem.organism.ReportBreakdown
import fr.selsalin.dostuff.designsystem.organism.ReportCallout
import fr.selsalin.dostuff.designsystem.organism.ReportLine
import fr.selsalin.dostuff.designsystem.organism.ReportMetric
import fr.selsalin.dostuff.designsystem.organism.ReportRange
import fr.selsalin.dostuff.designsystem.organism.ReportReading
import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.designsystem.organism.SheetGroup
import fr.selsalin.dostuff.designsystem.organism.TargetElementLine
import fr.selsalin.dostuff.designsystem.organism.TargetField
import fr.selsalin.dostuff.designsystem.organism.TargetGroup
import fr.selsalin.dostuff.designsystem.organism.TargetLine
import fr.selsalin.dostuff.designsystem.organism.TargetProfileModel
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.ItemEffect
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.damage.DamageOutcome
import fr.selsalin.dostuff.domain.model.damage.DamageReport
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.ElementalStatistics
import fr.selsalin.dostuff.domain.model.damage.LineNature
import fr.selsalin.dostuff.domain.model.damage.LineReport
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.spell.ItemSpellFamily
import fr.selsalin.dostuff.presentation.page.encyclopedia.EffectTemplateRenderer
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels
import fr.selsalin.dostuff.presentation.search.OptionSearch
import org.jetbrains.compose.resources.DrawableResource

/** Les libellés de l'écran de dégâts. */
object DamageLabels {

    /** Ordre d'affichage des résistances élémentaires. */
    private val RESISTANCE_ORDER = listOf(Element.EARTH, Element.FIRE, Element.WATER, Element.AIR, Element.NEUTRAL)

    /**
     * Inclusive bounds given to every field built by percentField, including the overall
     * resistance, so both -100 and 100 are accepted.
     */
    private val PERCENT_RANGE = -100..100
    /**
     * Shared by flatField and by the received-damage reduction, so that reduction may be entered
     * as a negative number.
     */
    private val FLAT_RANGE = -1_000..1_000
    /**
     * Used only for the damage-taken percentage, which cannot go below 0, unlike the other
     * percentage fields.
     */
    private val INCOMING_RANGE = 0..1_000

    /**
     * The when has no else branch, so a new SourceOrder entry will not compile until it gets a
     * label here; the same holds for every enum label function below.
     */
    fun orderLabel(order: SourceOrder): String = when (order) {
        SourceOrder.EXPECTATION -> "Espérance"
        SourceOrder.PER_ACTION_POINT -> "Par PA"
        SourceOrder.ACTION_POINT_COST -> "Coût"
        SourceOrder.NAME -> "Nom"
    }

    /**
     * targetPanel maps TargetKind.entries through this function, so a label's position in the
     * picker equals the entry's declaration order.
     */
    fun targetLabel(kind: TargetKind): String = when (kind) {
        TargetKind.NONE -> "Aucune"
        TargetKind.PLAYER -> "Joueur"
        TargetKind.MONSTER -> "Monstre"
    }

    /**
     * The preset list is built from TargetShortcut.entries in declaration order, so each preset's
     * index equals its entry's ordinal.
     */
    fun shortcutLabel(shortcut: TargetShortcut): String = when (shortcut) {
        TargetShortcut.LIKE_ME -> "Comme moi"
        TargetShortcut.ORDINARY_PLAYER -> "Joueur ordinaire"
        TargetShortcut.RESISTANT_PLAYER -> "Joueur résistant"
        TargetShortcut.MONSTER -> "Monstre courant"
    }

    /**
     * The caption states the cap that applies to the chosen kind; NONE explains why no resistance
     * lines appear.
     */
    fun targetCaption(kind: TargetKind): String = when (kind) {
        TargetKind.NONE -> "Aucune cible : dégâts avant mitigation."
        TargetKind.PLAYER -> "Résistances élémentaires plafonnées à 50 %."
        TargetKind.MONSTER -> "Résistances élémentaires plafonnées à 100 %."
    }

    /** Le panneau de la cible ; sans cible, aucune ligne de résistance. */
    fun targetPanel(
        kind: TargetKind,
        values: Map<Int, Int>,
        flatReduction: Int?,
        incomingPercent: Int?,
    ): TargetProfileModel {
        // With no target, the panel shows damage before mitigation, so the element lines, the
        // overall line and both groups are left out entirely rather than shown empty.
        val editable = kind != TargetKind.NONE
        // selectedKind is never -1, because kind is always one of TargetKind.entries.
        return TargetProfileModel(
            kinds = TargetKind.entries.map(::targetLabel),
            selectedKind = TargetKind.entries.indexOf(kind),
            caption = targetCaption(kind),
            presets = TargetShortcut.entries.map(::shortcutLabel),
            elementalTitle = "Résistances élémentaires",
            percentHeader = "%",
            flatHeader = "fixe",
            elements = if (editable) elementalLines(values) else emptyList(),
            overall = if (editable) TargetElementLine("Globale", null, percentField(101, "Résistance globale", values), null) else null,
            groups = if (editable) groups(values, flatReduction, incomingPercent) else emptyList(),
        )
    }

    /** Une ligne par élément, l'icône s'accroche à la part en pourcentage. */
    private fun elementalLines(values: Map<Int, Int>): List<TargetElementLine> =
        RESISTANCE_ORDER.map { element ->
            val school = ElementalStatistics.of(element)
            // The percentage id is both the field key and the icon key; targetIcons keys icons by
            // the same id, which is how each element line finds its picture.
            val percentId = school.percentResistanceId
            val name = elementName(element)
            TargetElementLine(
                label = name,
                iconId = percentId,
                percent = percentField(percentId, "$name en pourcentage", values),
                flat = flatField(school.flatResistanceId, "$name fixe", values),
            )
        }

    /**
     * The first group reads percentage keys from values. The second mixes two flat keys from
     * values with the two inputs that travel as their own parameters, stored under -1000 and -1001
     * so they cannot clash with the positive keys.
     */
    private fun groups(values: Map<Int, Int>, flatReduction: Int?, incomingPercent: Int?): List<TargetGroup> = listOf(
        TargetGroup(
            title = "Résistances de catégorie",
            unit = "%",
            lines = listOf(
                TargetLine("aux armes", null, percentField(142, "Armes", values)),
                TargetLine("aux sorts", null, percentField(141, "Sorts", values)),
                TargetLine("en mêlée", null, percentField(124, "Mêlée", values)),
                TargetLine("à distance", null, percentField(121, "Distance", values)),
            ),
        ),
        TargetGroup(
            title = "Autres",
            unit = null,
            lines = listOf(
                TargetLine("aux critiques", "fixe", flatField(87, "Résistance aux critiques", values)),
                TargetLine("à la poussée", "fixe", flatField(85, "Résistance à la poussée", values)),
                // Les deux qui ne viennent pas de la fiche : elles ont leur propre
                // saisie, sous des clés négatives.
                TargetLine("dégâts reçus en moins", "fixe", TargetField(-1000, flatReduction, 0, FLAT_RANGE, "Dégâts reçus en moins")),
                TargetLine("dégâts subis", "%", TargetField(-1001, incomingPercent, 100, INCOMING_RANGE, "Dégâts subis")),
            ),
        ),
    )

    /**
     * A key missing from values gives a null current value; 0 goes in the third slot, the slot
     * where the damage-taken field receives 100 instead.
     */
    private fun percentField(key: Int, label: String, values: Map<Int, Int>) =
        TargetField(key, values[key], 0, PERCENT_RANGE, label)

    /**
     * Same as percentField, but with the wider flat bounds of -1000 to 1000.
     */
    private fun flatField(key: Int, label: String, values: Map<Int, Int>) =
        TargetField(key, values[key], 0, FLAT_RANGE, label)

    /** Les icônes du panneau, indexées par l'identifiant de résistance en pourcentage. */
    fun targetIcons(elementIcons: Map<Element, ByteArray>): Map<Int, ByteArray> =
        elementIcons.entries.associate { (element, icon) ->
            ElementalStatistics.of(element).percentResistanceId to icon
        }

    /**
     * Exhaustive over Element. RESISTANCE_ORDER, elementLines, breakdown and lineWording all take
     * their element names from here.
     */
    fun elementName(element: Element): String = when (element) {
        Element.NEUTRAL -> "Neutre"
        Element.EARTH -> "Terre"
        Element.FIRE -> "Feu"
        Element.WATER -> "Eau"
        Element.AIR -> "Air"
    }

    /** Le niveau d'un build, tel qu'affiché. */
    fun levelText(level: Int): String = "niv. $level"

    /**
     * Each saved build becomes an option with its level as detail, for example "niv. 200".
     * OptionSearch.filter then narrows the list with the current build query.
     */
    fun toBuildOptions(state: DamageUiState): List<SelectOption> = OptionSearch.filter(
        options = state.savedBuilds.map { build ->
            SelectOption(id = build.id, name = build.name, detail = levelText(build.level))
        },
        query = state.buildQuery,
    )

    /** Le build en cours, comme option du sélecteur. */
    fun selectedBuildOption(state: DamageUiState): SelectOption? {
        // Returns null when no build is loaded. An unsaved build gets an empty id, and a blank
        // name falls back to a placeholder.
        val build = state.build ?: return null
        return SelectOption(
            id = state.savedBuildId ?: "",
            name = state.buildName.ifBlank { "Build en cours" },
            detail = levelText(build.level),
        )
    }

    fun weaponSubtitle(typeName: String, level: Int): String {
        // A blank type name falls back to a generic word: ("", 200) gives "Arme · niv. 200".
        val kind = typeName.ifBlank { "Arme" }
        return "$kind · ${levelText(level)}"
    }

    /**
     * For example, grade 3 common gives "Sort commun · grade 3", and otherwise "Sort · grade 3".
     */
    fun spellSubtitle(grade: Int, isCommon: Boolean): String =
        if (isCommon) "Sort commun · grade $grade" else "Sort · grade $grade"

    /**
     * A null family still produces a label, because familyName has a branch for null.
     */
    fun itemSpellSubtitle(family: ItemSpellFamily?, grade: Int): String =
        "${familyName(family)} · grade $grade"

    /**
     * Exhaustive over SourceOrigin, with one group title per origin.
     */
    fun originLabel(origin: SourceOrigin): String = when (origin) {
        SourceOrigin.CARRIED -> "Arme et sorts de classe"
        SourceOrigin.ITEM -> "Sorts d'objets"
    }

    /** Situe le grade par rapport à celui que le niveau atteint. */
    fun gradeHint(grade: Int, reached: Int?): String = when {
        // When reached is null, only the grade is shown. Otherwise the grade is compared with
        // reached: grade 2 with reached 3 takes the "en dessous" branch, and grade 4 with reached
        // 3 falls to else.
        reached == null -> "Grade $grade"
        grade == reached -> "Grade $grade · celui que ton niveau atteint"
        grade < reached -> "Grade $grade · en dessous de ce que ton niveau atteint"
        else -> "Grade $grade · au-dessus de ce que ton niveau atteint"
    }

    /** La ligne technique d'une carte : tout ce qui n'est pas un dégât. */
    fun technicalLine(entry: AnalysedSource): String = buildList {
        // The pieces are subtitle, cost, reach, an optional strikes-per-turn piece, then critical
        // rate, for example "… · 4 PA · portée 1–3 · 2 lancers/tour · CC 10 %". card splits these
        // same pieces into two lines instead.
        add(entry.subtitle)
        add("${entry.source.actionPointCost} PA")
        add(reachOf(entry.source))
        strikesPerTurn(entry.source)?.let(::add)
        add("CC ${entry.source.criticalRate} %")
    }.joinToString(" · ")

    /** Centièmes écrits avec deux décimales, séparées par une virgule. */
    fun hundredths(hundredths: Int): String {
        // The sign is handled on its own because Kotlin's / and % truncate toward zero. For -5,
        // working on the magnitude gives "-0,05"; dividing -5 directly would give 0 and -5,
        // written "0,-5". A positive example: 1234 gives "12,34".
        val negative = hundredths < 0
        val magnitude = if (negative) -hundredths else hundredths
        val whole = magnitude / 100
        val fraction = (magnitude % 100).toString().padStart(2, '0')
        return (if (negative) "-" else "") + "$whole,$fraction"
    }

    /** Centièmes ramenés à l'entier, arrondi au plus proche. */
    fun rounded(hundredths: Int): String = ((hundredths + 50) / 100).toString()

    /**
     * Equal bounds collapse to one number: range(7, 7) is "7", while range(5, 9) is "5 – 9" with
     * an en dash.
     */
    fun range(minimum: Int, maximum: Int): String =
        if (minimum == maximum) "$minimum" else "$minimum – $maximum"

    /**
     * Used for card spans, report readings and their critical ranges, so every displayed outcome
     * follows range's collapsing rule.
     */
    fun outcomeRange(outcome: DamageOutcome): String = range(outcome.minimum, outcome.maximum)

    /** La métrique portée par la carte, selon l'ordre choisi. */
    fun metricOf(entry: AnalysedSource, order: SourceOrder): String = when (order) {
        // NAME ordering still shows expected damage, since a name is not a figure. Per-AP is
        // rounded to a whole number here, whereas card writes it with two decimals.
        SourceOrder.EXPECTATION, SourceOrder.NAME -> rounded(entry.report.expectedHundredths)
        SourceOrder.PER_ACTION_POINT -> rounded(entry.perActionPointHundredths)
        SourceOrder.ACTION_POINT_COST -> entry.source.actionPointCost.toString()
    }

    /**
     * Exhaustive over SourceView; viewIcon below pairs each view with its icon.
     */
    fun viewLabel(view: SourceView): String = when (view) {
        SourceView.LIST -> "Liste"
        SourceView.GRID -> "Grille"
    }

    /**
     * Icons come from AppIcons, one per SourceView entry.
     */
    fun viewIcon(view: SourceView): DrawableResource = when (view) {
        SourceView.LIST -> AppIcons.listView
        SourceView.GRID -> AppIcons.gridView
    }

    /** Toutes les cartes à la même échelle, sinon les comparer n'a pas de sens. */
    fun scaleOf(sources: List<AnalysedSource>): Int =
        sources.maxOfOrNull { entry ->
            val report = entry.report
            // For each source this takes the largest maximum across the normal outcome, the
            // critical outcome and every later reading, with a missing critical counting as 0. The
            // overall maximum is then raised to at least 1, and an empty list also gives 1, so no
            // card ever divides by zero.
            val others = report.laterReadings.maxOfOrNull { maxOf(it.normal.maximum, it.critical?.maximum ?: 0) }
            // Example: normal max 40, critical 60 and a later reading peaking at 90 give 90 for
            // this source.
            maxOf(report.normal.maximum, maxOf(report.critical?.maximum ?: 0, others ?: 0))
        }?.coerceAtLeast(1) ?: 1

    /** La carte que `SourceCard` attend, avec la métrique demandée. */
    fun card(
        entry: AnalysedSource,
        order: SourceOrder,
        actionPoints: Int,
        scaleMax: Int,
    ): SourceCardModel {
        // Unlike report, the card puts cost, reach and critical rate on the technical line, and
        // moves subtitle and strikes per turn to the family line.
        val source = entry.source
        val report = entry.report
        // The scale is coerced again, so a caller passing 0 still gets finite bar positions. For
        // example, an outcome of 30–60 with scaleMax 120 gives start 0.25 and end 0.5.
        val scale = scaleMax.coerceAtLeast(1).toFloat()
        // Same choice as metricOf, except that per-AP keeps two decimals here, for example 1234
        // hundredths shown as "12,34".
        val metricValue = when (order) {
            SourceOrder.EXPECTATION, SourceOrder.NAME -> rounded(report.expectedHundredths)
            SourceOrder.PER_ACTION_POINT -> hundredths(entry.perActionPointHundredths)
            SourceOrder.ACTION_POINT_COST -> source.actionPointCost.toString()
        }
        // The unit follows the source kind through strikeNoun, so a weapon reads "dégâts / frappe"
        // and a spell "dégâts / lancer".
        val metricUnit = when (order) {
            SourceOrder.EXPECTATION, SourceOrder.NAME -> "dégâts / ${strikeNoun(source)}"
            SourceOrder.PER_ACTION_POINT -> "par PA"
            SourceOrder.ACTION_POINT_COST -> "PA par ${strikeNoun(source)}"
        }
        // A null count drops the "×" multiplier from the per-turn label, but the per-turn value is
        // judged separately.
        val castsPerTurn = castsPerTurn(source, actionPoints)
        // A null per-turn value is shown as "-" and flagged as unknown rather than as zero.
        val perTurn = report.expectedPerTurnHundredths(source, actionPoints)
        // The critical metric shows "aucun" when the source's own rate is not positive; otherwise
        // it shows the report's rate. The readings badge counts the first reading plus the later
        // ones, so two later readings give "3 lectures", and there is no badge without later
        // readings.
        return SourceCardModel(
            name = source.name,
            technical = listOf("${source.actionPointCost} PA", reachOf(source), "CC ${source.criticalRate} %")
                .joinToString(" · "),
            family = listOfNotNull(entry.subtitle, strikesPerTurn(source)).joinToString(" · "),
            figure = metricValue,
            unit = metricUnit,
            normal = span("normal", report.normal, scale, critical = false),
            critical = report.critical?.let { span("critique", it, scale, critical = true) },
            metrics = listOf(
                SourceCardMetric("par PA", hundredths(entry.perActionPointHundredths)),
                SourceCardMetric(
                    label = if (castsPerTurn == null) "par tour" else "par tour · ${castsPerTurn}×",
                    value = perTurn?.let(::rounded) ?: "-",
                    isUnknown = perTurn == null,
                ),
                SourceCardMetric(
                    label = "critique",
                    value = if (source.criticalRate <= 0) "aucun" else "${report.criticalRate} %",
                    isUnknown = source.criticalRate <= 0,
                ),
            ),
            readingsBadge = report.laterReadings.takeIf { it.isNotEmpty() }?.let { plural(it.size + 1, "lecture") },
            restriction = entry.restriction,
        )
    }

    /**
     * start and end are fractions of the shared scale, which is why every card must receive the
     * same scaleMax.
     */
    private fun span(label: String, outcome: DamageOutcome, scale: Float, critical: Boolean) = SourceCardRange(
        label = label,
        formattedValue = outcomeRange(outcome),
        start = outcome.minimum / scale,
        end = outcome.maximum / scale,
        isCritical = critical,
    )

    /** Le nombre de lancers sur la cible pour ces points d'action. */
    fun castsPerTurn(source: DamageSource, actionPoints: Int): Int? =
        source.castsOnTarget(actionPoints)

    // --- Le détail d'une carte ---

    /**
     * La façon dont une ligne se lit, via le même rendu que les listes d'effets, avec
     * un repli sur la plage et l'élément.
     */
    fun lineWording(line: LineReport, templates: Map<Int, EffectTemplate>): String =
        EffectTemplateRenderer.render(
            effect = ItemEffect(
                characteristicId = -1,
                effectId = line.effectId,
                element = line.element,
                minimum = line.rollMinimum,
                maximum = line.rollMaximum.takeIf { it != line.rollMinimum },
            ),
            template = templates[line.effectId],
        )?.takeIf { it.isNotBlank() && !it.contains("#") }
            ?: run {
                // Repli : au pire la plage et l'élément, mais jamais une formule brute.
                val range = range(line.rollMinimum, line.rollMaximum)
                // A rendering is rejected when it is null, blank or still holds "#", which the
                // fallback treats as a raw formula. The fallback prints the range and the element
                // name: 10–15 fire gives "10 – 15 Feu", and trim removes the trailing space when
                // there is no element. A maximum equal to the minimum is passed as null, so single
                // values are not rendered as ranges.
                val element = line.element?.let(::elementName).orEmpty()
                "$range $element".trim()
            }

    /** La part tirée au dé, seule. */
    fun lineRoll(line: LineReport): String = range(line.rollMinimum, line.rollMaximum)

    /** Ce que la ligne vaut après les bonus, ou ce qui a empêché de le calculer. */
    fun lineResult(line: LineReport): String =
        if (line.isUnsupported) "non calculé" else range(line.minimum, line.maximum)

    /** Ce qui manque à la lecture : les lignes refusées n'entrent dans aucun total. */
    fun unsupportedNote(report: DamageReport): String? {
        // Counts the lines that could not be computed. For example, 2 out of 5 gives "2 ligne(s)
        // sur 5 …".
        val unsupported = report.lines.count { it.isUnsupported }
        // With no such line, callouts adds no warning.
        if (unsupported == 0) return null
        return "$unsupported ligne(s) sur ${report.lines.size} ne sont pas calculées et ne comptent pas dans les totaux."
    }

    /** Le détail complet d'une source. */
    fun report(
        entry: AnalysedSource,
        actionPoints: Int,
        isBeforeMitigation: Boolean,
        templates: Map<Int, EffectTemplate>,
    ): DamageReportModel = DamageReportModel(
        entry.source.name,
        technicalLine(entry),
        entry.iconId,
        rounded(entry.report.expectedHundredths),
        headlineUnit(entry.source),
        if (isBeforeMitigation) "Cible neutre, avant mitigation. Choisis une cible à droite pour le chiffre réel."
        else "Après les résistances de la cible choisie à droite.",
        metrics(entry, actionPoints),
        "Fourchettes",
        rangesHint(entry.report),
        readings(entry.report),
        "Composition",
        breakdown(entry.report.normal),
        "Ligne par ligne",
        plural(entry.report.lines.size, "ligne"),
        lines(entry.report, templates),
        callouts(entry.report),
    )

    /**
     * Les glyphes du détail : chaque élément sous son rang, -2 et -3 pour les glyphes
     * propres que `glyphOf` donne à la poussée et aux soins.
     */
    fun glyphs(
        icons: Map<Element, ByteArray>,
        characteristics: Map<Int, ByteArray>,
    ): Map<Int, ByteArray> = buildMap {
        // Element keys are ordinals, so they are never negative and cannot collide with -1 for no
        // element, or with -2 and -3.
        for ((element, icon) in icons) put(elementId(element), icon)
        // The icon under characteristic 84 goes to -2 only when it is present; otherwise nothing
        // is put under -2.
        characteristics[84]?.let { put(-2, it) }
        // The -3 glyph takes the vitality characteristic's icon, under the same present-only rule.
        characteristics[PrimaryCharacteristic.VITALITY.characteristicId]?.let { put(-3, it) }
    }

    /** La feuille de caractéristiques, avec les blocs principaux et ceux de combat. */
    fun sheet(stats: BuildStats, characteristics: List<Characteristic>): List<SheetGroup> =
        StuffLabels.toSheet(stats, null, characteristics, StuffLabels.MAIN_CATEGORIES + StuffLabels.COMBAT_CATEGORIES)

    /** Les PA du build, prêts pour le calcul. */
    fun actionPointsOf(stats: BuildStats): Int =
        stats.valueOf(1)

    // --- L'écran d'une source ---

    private fun reachOf(source: DamageSource): String =
        if (source.minimumRange == source.maximumRange) "portée ${source.minimumRange}"
        else "portée ${source.minimumRange}–${source.maximumRange}"

    /** « 2 lancers/tour », ou rien quand le maximum par tour n'est pas positif. */
    private fun strikesPerTurn(source: DamageSource): String? {
        // A non-positive maximum shows nothing. Otherwise, 2 for a weapon gives "2 frappes/tour".
        val perTurn = source.maximumCastsPerTurn
        if (perTurn <= 0) {
            return null
        }
        return "${plural(perTurn, strikeNoun(source))}/tour"
    }

    /**
     * Weapons strike and every other kind casts. The noun feeds strikesPerTurn, the card units and
     * the headline.
     */
    private fun strikeNoun(source: DamageSource): String =
        if (source.kind == SourceKind.WEAPON) "frappe" else "lancer"

    /**
     * For example, a spell gives "dégâts attendus par lancer".
     */
    private fun headlineUnit(source: DamageSource): String =
        "dégâts attendus par ${strikeNoun(source)}"

    /**
     * The values match card's, but the per-turn label reads "per turn / target", and heal comes
     * first when present.
     */
    private fun metrics(entry: AnalysedSource, actionPoints: Int): List<ReportMetric> {
        val castsPerTurn = castsPerTurn(entry.source, actionPoints)
        val perTurn = entry.report.expectedPerTurnHundredths(entry.source, actionPoints)
        // Les soins d'abord : une source qui n'en fait pas n'est pas concernée.
        val heal = entry.report.expectedHealHundredths
        return buildList {
            // A heal metric is added only when the expected heal is positive, so damage-only
            // sources show one metric fewer.
            if (heal > 0) add(ReportMetric("soins attendus", rounded(heal)))
            add(ReportMetric("par PA", hundredths(entry.perActionPointHundredths)))
            add(
                ReportMetric(
                    label = if (castsPerTurn == null) "par tour / cible" else "par tour / cible · ${castsPerTurn}×",
                    value = perTurn?.let(::rounded) ?: "-",
                    isUnknown = perTurn == null,
                ),
            )
            // The same rule as card: a non-positive source rate shows "aucun" and is flagged
            // unknown.
            add(
                ReportMetric(
                    label = "critique",
                    value = if (entry.source.criticalRate <= 0) "aucun" else "${entry.report.criticalRate} %",
                    isUnknown = entry.source.criticalRate <= 0,
                ),
            )
        }
    }

    /**
     * The first reading is the report's own normal and critical outcome. Each later reading
     * follows with its own label and its gap from the previous one.
     */
    private fun readings(report: DamageReport): List<ReportReading> {
        // The first reading is labelled only when others follow; a single reading needs no label.
        val multiple = report.laterReadings.isNotEmpty()
        val entries = mutableListOf(
            ReportReading(
                ranges = spans(report.normal, report.critical),
                label = if (multiple) firstReadingLabel(report) else null,
            ),
        )
        // previous tracks the prior reading's normal minimum, so each gap is relative to the
        // reading just before it. Minima of 10, 14 and 14 give "+4" and then no gap.
        var previous = report.normal.minimum
        for (reading in report.laterReadings) {
            val gap = gap(reading.normal.minimum - previous)
            entries += ReportReading(spans(reading.normal, reading.critical), reading.label, gap)
            previous = reading.normal.minimum
        }
        return entries
    }

    /**
     * The critical range is added only when the outcome exists, so non-critical readings show one
     * bar.
     */
    private fun spans(normal: DamageOutcome, critical: DamageOutcome?): List<ReportRange> = buildList {
        add(ReportRange("normal", outcomeRange(normal), normal.minimum, normal.maximum))
        if (critical != null) {
            add(ReportRange("critique", outcomeRange(critical), critical.minimum, critical.maximum, isCritical = true))
        }
    }

    /** « 1ᵉʳ lancer » quand une lecture suivante se compte en lancers, sinon « D'emblée ». */
    private fun firstReadingLabel(report: DamageReport): String =
        if (report.laterReadings.any { it.label.endsWith(" lancer") }) "1ᵉʳ lancer" else "D'emblée"

    /**
     * A zero step returns null so that no gap is shown; positive steps get an explicit "+", and
     * negative steps keep their own sign.
     */
    private fun gap(step: Int): String? = when {
        step == 0 -> null
        step > 0 -> "+$step"
        else -> "$step"
    }

    /**
     * The count includes the first reading, so one later reading gives "2 lectures".
     */
    private fun rangesHint(report: DamageReport): String =
        if (report.laterReadings.isEmpty()) "même échelle"
        else "même échelle · ${plural(report.laterReadings.size + 1, "lecture")}"

    /**
     * Each element's share contributes its first and last values as minimum and maximum, in
     * byElement's iteration order.
     */
    private fun breakdown(outcome: DamageOutcome): List<ReportBreakdown> =
        outcome.byElement.map { (element, share) ->
            ReportBreakdown(
                elementId = elementId(element),
                label = elementName(element),
                minimum = share.first,
                maximum = share.last,
                formattedValue = range(share.first, share.last),
            )
        }

    /**
     * The line id is its list index, so ids stay valid only as long as report.lines keeps its
     * order.
     */
    private fun lines(report: DamageReport, templates: Map<Int, EffectTemplate>): List<ReportLine> =
        report.lines.mapIndexed { index, line ->
            ReportLine(
                id = index,
                glyphId = glyphOf(line),
                wording = lineWording(line, templates),
                roll = lineRoll(line),
                normal = lineResult(line),
                note = lineNote(line),
                isUnsupported = line.isUnsupported,
            )
        }

    /** La poussée et les soins ont leur propre glyphe ; le reste prend celui de son élément. */
    private fun glyphOf(line: LineReport): Int = when (line.nature) {
        // These two ids match the keys glyphs fills; any other nature uses its element's ordinal,
        // or -1 without one.
        LineNature.PUSH -> -2
        LineNature.HEAL -> -3
        else -> elementId(line.element)
    }

    /** Ce qui n'est pas une ligne de dégâts, dit ligne par ligne et non à part. */
    private fun lineNote(line: LineReport): String? = when (line.nature) {
        // Push and heal notes explain why these lines are left out of the total; life steal stays
        // in the total. Other natures get no note.
        LineNature.PUSH -> "Poussée : ces dégâts ne tombent que si la cible est bloquée, et n'entrent donc pas dans le total."
        LineNature.HEAL -> "Soin : ces points de vie sont rendus, ils n'entrent pas dans le total des dégâts."
        LineNature.LIFE_STEAL -> "Vol de vie : la ligne compte dans le total des dégâts, et la moitié revient au lanceur en plus."
        else -> null
    }

    /**
     * The null branch covers item spells whose family is not set.
     */
    private fun familyName(family: ItemSpellFamily?): String = when (family) {
        null -> "Sort d'objet"
        ItemSpellFamily.DOFUS -> "Sort de Dofus"
        ItemSpellFamily.LEGENDARY_ITEM -> "Sort d'objet légendaire"
        ItemSpellFamily.LEGENDARY_ITEM_TRIGGERED -> "Sort déclenché par un objet"
    }

    /** Les avertissements d'une source : lignes non calculées, lectures multiples, dégâts de poussée. */
    private fun callouts(report: DamageReport): List<ReportCallout> = buildList {
        // The warning about uncomputed lines comes first, before the informational callouts.
        unsupportedNote(report)?.let {
            add(ReportCallout(it, StatusTone.Warning, "Une ligne n'entre pas dans le total"))
        }
        // The readings callout appears only when later readings exist.
        val readings = report.laterReadings.takeIf { it.isNotEmpty() }
        if (readings != null) {
            // More than one later reading means three or more readings in total, which gets the
            // "each cast" title; exactly one later reading gets the two-readings title.
            val monotonic = readings.size > 1
            add(
                ReportCallout(
                    text = "Le sort frappe plus fort une fois sa condition remplie - un état, un tour passé, ou chaque lancer supplémentaire du même tour. Les fourchettes sont des alternatives les unes des autres, jamais une somme.",
                    tone = StatusTone.Info,
                    title = if (monotonic) "Ce sort monte à chaque lancer" else "Ce sort a deux lectures",
                ),
            )
        }
        // The push callout appears only when the normal outcome's pushed damage is positive, and
        // it quotes that amount.
        report.normal.pushed.takeIf { it > 0 }?.let { push ->
            add(
                ReportCallout(
                    text = "Poussée : $push si la cible est bloquée sur toute la distance, et rien du tout si elle recule librement. Hors du total pour cette raison.",
                    tone = StatusTone.Info,
                    title = "Dégâts de poussée",
                ),
            )
        }
    }

    /** Rang de l'élément, -1 sans élément. */
    private fun elementId(element: Element?): Int = element?.ordinal ?: -1

    /**
     * Simply adds "s" when count exceeds 1: plural(3, "lancer") gives "3 lancers", while 0 and 1
     * stay singular.
     */
    private fun plural(count: Int, noun: String): String =
        if (count > 1) "$count ${noun}s" else "$count $noun"
}
