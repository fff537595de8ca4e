/*
 * Turns build gap results into display strings and design-system models for the rolls screen:
 * ranked rows followed by vacant slots, a loss/gain/net summary, and a per-item detail with badges
 * and per-line bars. Weights arrive as integer hundredths and always go through weight() and
 * toneOf(), so every view shows the same signs and colours. toRows, toSummary and toDetail are
 * independent entry points, and the build picker uses toBuildOptions and selectedBuildOption. The
 * object holds no state.
 */
package fr.selsalin.dostuff.presentation.page.jets

import fr.selsalin.dostuff.designsystem.organism.GapBadge
import fr.selsalin.dostuff.designsystem.organism.GapDetailModel
import fr.selsalin.dostuff.designsystem.organism.GapHighlight
import fr.selsalin.dostuff.designsystem.organism.GapLineModel
import fr.selsalin.dostuff.designsystem.organism.GapRowModel
import fr.selsalin.dostuff.designsystem.organism.GapSummaryModel
import fr.selsalin.dostuff.designsystem.organism.GapTone
import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildGaps
import fr.selsalin.dostuff.domain.model.build.GapKind
import fr.selsalin.dostuff.domain.model.build.GapLine
import fr.selsalin.dostuff.domain.model.build.ItemGap
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaLabels
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels
import fr.selsalin.dostuff.presentation.search.OptionSearch
import kotlin.math.abs

/**
 * Traduit un palmarès de jets en libellés et en modèles prêts à afficher pour le système de
 * conception. Score et poids sont des centièmes, formés à la main ("−1,2").
 */
object JetsLabels {

    /** Les deux lectures possibles du palmarès, dans l'ordre d'affichage. */
    val ORDER_LABELS: List<String> = listOf("Du pire au meilleur", "Du meilleur au pire")

    /**
     * Centièmes à l'affichage décimal : 0 -> "0", -120 -> "−1,2", 40 -> "+0,4".
     * Le signe négatif est le vrai signe moins (U+2212).
     */
    fun weight(hundredths: Int): String {
        // Zero returns early so that a zero weight reads "0" and never "+0,0".
        if (hundredths == 0) return "0"
        val units = abs(hundredths) / 100
        // Integer division keeps only the tenths digit and drops the last one without rounding:
        // -127 gives units 1 and tenths 2, so "−1,2".
        val tenths = (abs(hundredths) % 100) / 10
        val sign = if (hundredths < 0) "−" else "+"
        return "$sign$units,$tenths"
    }

    /** Le ton d'un poids : en dessous, au-dessus, ou au plafond. */
    fun toneOf(hundredths: Int): GapTone = when {
        // Zero maps to NONE for both perfect and fixed items, so the tone alone cannot tell them
        // apart.
        hundredths < 0 -> GapTone.LOSS
        hundredths > 0 -> GapTone.GAIN
        else -> GapTone.NONE
    }

    /**
     * Every saved build becomes an option with its level as subtitle, and the list is then
     * narrowed by the current query.
     */
    fun toBuildOptions(state: JetsUiState): List<SelectOption> = OptionSearch.filter(
        state.savedBuilds.map { SelectOption(it.id, it.name, "niv. ${it.level}") },
        state.buildQuery,
    )

    /**
     * Null when no build is loaded; otherwise the subtitle uses the loaded build's level, in the
     * same format as toBuildOptions.
     */
    fun selectedBuildOption(state: JetsUiState): SelectOption? =
        state.build?.let { SelectOption(state.savedBuildId ?: "", state.buildName, "niv. ${it.level}") }

    /**
     * Le palmarès, dans l'ordre demandé, chaque objet gardant son rang dans le classement ;
     * les emplacements restés vides suivent, sans rang.
     */
    fun toRows(gaps: BuildGaps, order: GapOrder): List<GapRowModel> {
        // The rank is always the index in gaps.ranked, whatever the display order: with three
        // ranked items shown best first, the first row reads "3".
        val ranked = gaps.ranked
        val equipped = (if (order == GapOrder.WORST_FIRST) ranked else ranked.reversed()).map { gap ->
            GapRowModel(
                key = gap.position.key,
                rank = (ranked.indexOf(gap) + 1).toString(),
                name = gap.item.name,
                slot = gap.item.typeName,
                iconId = gap.item.iconId,
                scoreText = scoreOf(gap),
                tone = toneOf(gap.weightHundredths),
            )
        }
        // Each slot is expanded to one position per unit of capacity (capacity 2 gives indices 0
        // and 1), and any position not held by an item becomes an unranked "empty" row.
        val filled = gaps.items.map { it.position }.toSet()
        val vacant = EquipmentSlot.entries.flatMap { slot ->
            (0 until slot.capacity).map { LoadoutPosition(slot, it) }
        }.filter { it !in filled }.map { position ->
            GapRowModel(
                key = position.key,
                rank = "",
                name = "Emplacement vide",
                slot = StuffLabels.slotName(position.slot),
                iconId = null,
                scoreText = "",
                tone = GapTone.NONE,
                isEmpty = true,
            )
        }
        // Vacant rows come after the equipped ones in both orders.
        return equipped + vacant
    }

    fun toSummary(gaps: BuildGaps): GapSummaryModel {
        val below = gaps.items.count { it.weightHundredths < 0 }
        val above = gaps.items.count { it.weightHundredths > 0 }
        // The remainder counts items whose weight is exactly 0, fixed ones included: 10 items with
        // 3 below and 2 above leave 5.
        val perfect = gaps.items.size - below - above
        // Loss, gain and net are totals already held by BuildGaps and are only formatted here;
        // worst and best stay null when BuildGaps has none.
        return GapSummaryModel(
            loss = weight(gaps.lossHundredths),
            lossHint = "${count(below)} sous le jet parfait",
            gain = weight(gaps.gainHundredths),
            gainHint = "${count(above)} au-dessus : over, exo, rune",
            net = weight(gaps.netHundredths),
            netTone = toneOf(gaps.netHundredths),
            netHint = "${count(perfect)} au jet parfait ou à jet fixe",
            worst = gaps.worst?.let(::highlightOf),
            best = gaps.best?.let(::highlightOf),
        )
    }

    /** Le diagnostic d'un objet. */
    fun toDetail(
        gap: ItemGap,
        characteristics: List<Characteristic>,
        setNames: Map<Int, String>,
    ): GapDetailModel {
        // Lines are counted by the sign of their weight, so a line with weight 0 counts neither
        // above nor below.
        val aboveCount = gap.lines.count { it.weightHundredths > 0 }
        val boltCount = gap.lines.count { it.weightHundredths < 0 }
        val level = gap.level
        val maxLevel = gap.maximumLevel
        // Badges are added in a fixed order: fixed, level, below, above, and perfect last.
        val badges = buildList {
            // Le badge de jet fixe vient avant tout le reste.
            if (gap.isFixed) add(GapBadge("jet fixe", GapTone.NONE))
            // The level badge needs both levels; it is LOSS only while the current level is below
            // the maximum.
            if (level != null && maxLevel != null) {
                add(
                    GapBadge(
                        "niveau $level / $maxLevel",
                        if (level < maxLevel) GapTone.LOSS else GapTone.NONE,
                    ),
                )
            }
            if (boltCount > 0) add(GapBadge(lineCount(boltCount) + " sous le jet parfait", GapTone.LOSS))
            if (aboveCount > 0) add(GapBadge(lineCount(aboveCount) + " au-dessus", GapTone.GAIN))
            // "jet parfait" appears only when no other condition holds; an item at its maximum
            // level gets the level badge and not this one.
            if (boltCount == 0 && aboveCount == 0 && !gap.isFixed && level == null) {
                add(GapBadge("jet parfait", GapTone.NONE))
            }
        }
        // The set name is left out of the subtitle when setId is null or has no entry in setNames.
        return GapDetailModel(
            name = gap.item.name,
            subtitle = listOfNotNull(
                "${gap.item.typeName} · ${levelText(gap.item.level)}",
                gap.item.setId?.let(setNames::get),
            ).joinToString(" · "),
            iconId = gap.item.iconId,
            badges = badges,
            scoreText = weight(gap.weightHundredths),
            tone = toneOf(gap.weightHundredths),
            perfectHeading = if (maxLevel != null) "Au niveau $maxLevel" else "Jet parfait",
            lines = gap.lines.map { lineOf(it, gap, characteristics) },
            summary = when {
                // A fixed item takes the fixed message even when it also has a level.
                gap.isFixed ->
                    "Un jet fixe ne se forge pas : cet objet compte 0."
                level != null ->
                    "Bonus lus au niveau $level, comparés à ceux du niveau $maxLevel."
                else ->
                    "Total de l'objet, lignes naturelles, exotiques et rune comprises."
            },
        )
    }

    private fun lineOf(
        line: GapLine,
        gap: ItemGap,
        characteristics: List<Characteristic>,
    ): GapLineModel {
        // Exotic and rune lines are additions: their actual value is shown signed and their bar is
        // full.
        val isAdded = line.kind == GapKind.EXOTIC || line.kind == GapKind.RUNE
        // Sans poids, le ton suit le delta brut de la ligne.
        val tone = when {
            // When the weight is 0 the tone falls back to the raw delta, so a line with weight 0
            // and delta +3 is still GAIN.
            line.weightHundredths != 0 -> toneOf(line.weightHundredths)
            else -> toneOf(line.delta)
        }
        // For a fixed item the perfect column reads "fixe" and the delta and weight stay blank.
        return GapLineModel(
            characteristicId = line.characteristicId,
            label = EncyclopediaLabels.characteristicName(line.characteristicId, characteristics),
            tag = when {
                line.kind == GapKind.EXOTIC -> "exo"
                line.kind == GapKind.RUNE -> "rune"
                // A natural line whose delta is positive is tagged "over"; every tag uses the GAIN
                // tone.
                line.kind == GapKind.NATURAL && line.delta > 0 -> "over"
                else -> null
            },
            tagTone = GapTone.GAIN,
            actual = if (isAdded) signed(line.actual) else line.actual.toString(),
            perfect = if (gap.isFixed) "fixe" else line.perfect.toString(),
            // Un bonus ajouté (exo, rune) affiche une barre pleine.
            fill = when {
                isAdded -> 1f
                // The ratio is clamped to 0..1: actual 45 against perfect 60 gives 0.75, and 80
                // against 60 gives 1. A perfect value of 0 or less gives a full bar and avoids
                // dividing by zero.
                line.perfect > 0 -> (line.actual.toFloat() / line.perfect).coerceIn(0f, 1f)
                else -> 1f
            },
            delta = if (gap.isFixed) "" else signed(line.delta),
            weight = if (gap.isFixed) "" else weight(line.weightHundredths),
            tone = tone,
        )
    }

    /**
     * The summary cards reuse scoreOf and toneOf, so they match the item's row.
     */
    private fun highlightOf(gap: ItemGap) = GapHighlight(
        key = gap.position.key,
        name = gap.item.name,
        slot = gap.item.typeName,
        iconId = gap.item.iconId,
        scoreText = scoreOf(gap),
        tone = toneOf(gap.weightHundredths),
    )

    /** Le chiffre du classement : le poids, ou "fixe" / "parfait" quand il vaut 0. */
    private fun scoreOf(gap: ItemGap): String = when {
        // A non-zero weight takes priority, so a fixed item with a weight shows its number and not
        // "fixe".
        gap.weightHundredths != 0 -> weight(gap.weightHundredths)
        gap.isFixed -> "fixe"
        else -> "parfait"
    }

    /** "+30" / "−19" avec le vrai signe moins : le delta brut d'une ligne, signe compris. */
    private fun signed(value: Int): String = when {
        // Negating the value prints the digits after the true minus sign, so -19 gives "−19".
        value < 0 -> "−${-value}"
        value > 0 -> "+$value"
        else -> "0"
    }

    /**
     * Only exactly 1 is singular, so 0 reads "0 objets".
     */
    private fun count(n: Int) = if (n == 1) "1 objet" else "$n objets"
    private fun lineCount(n: Int) = if (n == 1) "1 ligne" else "$n lignes"
    /**
     * Uses the same "niv." prefix as the build picker subtitles.
     */
    private fun levelText(level: Int) = "niv. $level"
}
