/*
 * Maps domain data (build stats, the loadout, items, sets, forge drafts, transcendence runes, pet
 * progressions and equip conditions) into design-system rows and French display strings for the
 * stuff page. The object holds no mutable state, only fixed lookup tables. Callers pass in the
 * characteristics list, effect templates and icon byte maps on each call. The sheet, forgemagic,
 * threshold and rune lists all filter and sort through sortedCategory and name characteristics
 * through nameOf, which delegates to EncyclopediaLabels, so they agree on names and order.
 * Per-position strings such as the output of equipmentRuleNotes have the shape that toBoard's note
 * maps take.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.designsystem.organism.BoardPosition
import fr.selsalin.dostuff.designsystem.organism.DetailStat
import fr.selsalin.dostuff.designsystem.organism.ForgeRow
import fr.selsalin.dostuff.designsystem.organism.ForgemagicEntry
import fr.selsalin.dostuff.designsystem.organism.LevelRow
import fr.selsalin.dostuff.designsystem.organism.RuneTile
import fr.selsalin.dostuff.designsystem.organism.SetBonusLine
import fr.selsalin.dostuff.designsystem.organism.SetPiece
import fr.selsalin.dostuff.designsystem.organism.SetSummary
import fr.selsalin.dostuff.designsystem.organism.SheetGroup
import fr.selsalin.dostuff.designsystem.organism.SheetRow
import fr.selsalin.dostuff.designsystem.organism.ThresholdGroup
import fr.selsalin.dostuff.designsystem.organism.ThresholdOption
import fr.selsalin.dostuff.designsystem.organism.TypeOption
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.ConditionComparison
import fr.selsalin.dostuff.domain.model.ConditionOperand
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipCondition
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemEffect
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildLoadout
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.build.ConditionCheck
import fr.selsalin.dostuff.domain.model.build.EquipmentRuleViolation
import fr.selsalin.dostuff.domain.model.build.EquipmentRules
import fr.selsalin.dostuff.domain.model.build.ForgeWeights
import fr.selsalin.dostuff.domain.model.build.ForgeableTypes
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PetLevels
import fr.selsalin.dostuff.domain.model.build.PetProgression
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.TranscendenceBlock
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaLabels

/**
 * Translates domain data into the design system's models for the stuff page: an item becomes a
 * [BoardPosition], a characteristic becomes a [SheetRow], and asset ids resolve to the icon bytes each cell needs.
 */
object StuffLabels {

    /** The item's type icons, from the type name. */
    val TYPE_ICONS: Map<String, Int> = mapOf(
        "Épée" to 6007,
        "Marteau" to 7002,
        "Bâton" to 4001,
        "Baguette" to 3008,
        "Dague" to 5010,
        "Arc" to 2001,
        "Hache" to 19006,
        "Pelle" to 8001,
        "Outil" to 20014,
        "Lance" to 183002,
        "Faux" to 22002,
        "Arme magique" to 61703,
        "Pioche" to 21001,
        "Dofus" to 23002,
        "Trophée" to 151001,
        "Prysmaradite" to 217021,
        "Familier" to 18001,
        "Dragodinde" to 97020,
        "Volkorne" to 97181,
        "Muldo" to 97096,
        "Montilier" to 121000,
    )

    /** The paper-doll's columns, top to bottom, as slot and position within the slot. */
    private val LEFT_COLUMN: List<Pair<EquipmentSlot, Int>> = listOf(
        EquipmentSlot.AMULET to 0,
        EquipmentSlot.SHIELD to 0,
        EquipmentSlot.RING to 0,
        EquipmentSlot.BELT to 0,
        EquipmentSlot.BOOTS to 0,
    )

    /**
     * The second ring uses position 1, so the two RING positions appear one per column. Each
     * position indexes into the list that toBoard's positionsOf returns for the slot.
     */
    private val RIGHT_COLUMN: List<Pair<EquipmentSlot, Int>> = listOf(
        EquipmentSlot.HAT to 0,
        EquipmentSlot.WEAPON to 0,
        EquipmentSlot.RING to 1,
        EquipmentSlot.CAPE to 0,
        EquipmentSlot.PET to 0,
    )

    /**
     * toBoard and slotName read this table with getValue, which throws for a slot that has no
     * entry here.
     */
    private val SLOT_LABELS: Map<EquipmentSlot, String> = mapOf(
        EquipmentSlot.AMULET to "Amulette",
        EquipmentSlot.WEAPON to "Arme",
        EquipmentSlot.RING to "Anneau",
        EquipmentSlot.BELT to "Ceinture",
        EquipmentSlot.BOOTS to "Bottes",
        EquipmentSlot.HAT to "Coiffe",
        EquipmentSlot.CAPE to "Cape",
        EquipmentSlot.SHIELD to "Bouclier",
        EquipmentSlot.PET to "Familier",
        EquipmentSlot.DOFUS to "Dofus",
    )

    /** The characteristic and secondary categories, shown on the sheet by default. */
    val MAIN_CATEGORIES = listOf(2, 3)

    /** The damage and resistance categories. */
    val COMBAT_CATEGORIES = listOf(4, 5)

    /** Characteristics placed at the top of the first category of the sheet. */
    private val PROMOTED_TO_FIRST_GROUP = setOf(0)

    /** Characteristics never listed. */
    private val HIDDEN = setOf(102, 31)

    /**
     * Symbols used in condition notes. conditionNoteLine falls back to "=" for a comparison
     * missing here.
     */
    private val COMPARISONS: Map<ConditionComparison, String> = mapOf(
        ConditionComparison.LESS_THAN to "<",
        ConditionComparison.GREATER_THAN to ">",
        ConditionComparison.EQUAL to "=",
        ConditionComparison.NOT_EQUAL to "≠",
    )

    /** Explanations attached to a sheet row, keyed by characteristic id. */
    private val NOTES: Map<Int, String> = mapOf(
        16 to
            "Ces dommages s'appliquent à tous les éléments : ils sont déjà compris dans les lignes Neutre, Terre, Feu, Eau et Air.",
    )

    /**
     * A category missing here gets an empty group title in toSheet and toThresholdGroups. In
     * toRuneTiles it falls under "Autres".
     */
    private val CATEGORY_TITLES: Map<Int, String> = mapOf(
        2 to "Caractéristiques",
        3 to "Secondaires",
        4 to "Dommages",
        5 to "Résistances",
    )

    /** The sheet, one group per category that has rows. */
    fun toSheet(
        stats: BuildStats,
        preview: BuildStats?,
        characteristics: List<Characteristic>,
        categories: List<Int> = MAIN_CATEGORIES,
    ): List<SheetGroup> {
        // Promoted characteristics come straight from the full list and skip sortedCategory's name
        // and HIDDEN filter.
        val promoted = characteristics.filter { it.id in PROMOTED_TO_FIRST_GROUP }
        // mapNotNull keeps the caller's category order and drops a category with no rows. For
        // example, [2, 3] with nothing in category 3 yields a single group.
        return categories.mapNotNull { categoryId ->
            val entries = sortedCategory(characteristics, categoryId)
            // The first category leads with the promoted characteristics.
            val rows = if (categoryId == 2) {
                // Promoted rows are prepended only when category 2 is requested, so a call with
                // COMBAT_CATEGORIES never shows them.
                promoted.map { toSheetRow(stats, preview, it) } + entries.map { toSheetRow(stats, preview, it) }
            } else {
                // Every other category shows only its own named, visible characteristics, in
                // SheetOrder.
                entries.map { toSheetRow(stats, preview, it) }
            }
            // Groups without rows are dropped rather than shown with only a title.
            if (rows.isEmpty()) null else SheetGroup(CATEGORY_TITLES[categoryId] ?: "", rows)
        }
    }

    /** The paper-doll: left column, right column and the Dofus row. */
    fun toBoard(
        positionsOf: (EquipmentSlot) -> List<EquipmentItem?>,
        slotIcons: Map<EquipmentSlot, ByteArray>,
        itemIcons: Map<Int, ByteArray>,
        selectedSlot: EquipmentSlot?,
        targetedSlot: EquipmentSlot?,
        forgeNotes: Map<LoadoutPosition, String> = emptyMap(),
        transcendenceNotes: Map<LoadoutPosition, String> = emptyMap(),
        invalidNotes: Map<LoadoutPosition, String> = emptyMap(),
        levelLabels: Map<LoadoutPosition, String> = emptyMap(),
    ): Triple<List<BoardPosition>, List<BoardPosition>, List<BoardPosition>> {
        // Builds one cell from the current occupant of a slot position, or an empty cell labelled
        // with the slot's name.
        fun at(slot: EquipmentSlot, position: Int): BoardPosition {
            // A slot list shorter than the position gives null through getOrNull, so the cell is
            // shown as empty instead of throwing.
            val item = positionsOf(slot).getOrNull(position)
            val key = LoadoutPosition(slot, position)
            // The notes, the level label and isTargeted are kept only when an item is present, so
            // a note keyed by a position never shows on an empty cell. isSelected does not depend
            // on the item.
            return BoardPosition(
                key = key.key,
                slotIcon = slotIcons[slot],
                itemIcon = item?.let { itemIcons[it.iconId] },
                label = item?.name ?: SLOT_LABELS.getValue(slot),
                isSelected = slot == selectedSlot,
                isTargeted = slot == targetedSlot && item != null,
                isOccupied = item != null,
                forgeNote = forgeNotes[key].takeIf { item != null },
                transcendenceNote = transcendenceNotes[key].takeIf { item != null },
                invalidNote = invalidNotes[key].takeIf { item != null },
                isForgeable = item != null && ForgeableTypes.contains(item.typeId),
                levelLabel = levelLabels[key].takeIf { item != null },
            )
        }
        // The Dofus row is as long as DOFUS.capacity. For example, a capacity of 6 gives cells for
        // positions 0 through 5.
        return Triple(
            LEFT_COLUMN.map { (slot, position) -> at(slot, position) },
            RIGHT_COLUMN.map { (slot, position) -> at(slot, position) },
            (0 until EquipmentSlot.DOFUS.capacity).map { at(EquipmentSlot.DOFUS, it) },
        )
    }

    /** The equipment rule violations of each position, one line per violation. */
    fun equipmentRuleNotes(loadout: BuildLoadout): Map<LoadoutPosition, String> =
        EquipmentRules.violationsByPosition(loadout).mapValues { (_, violations) ->
            violations.joinToString("\n", transform = EquipmentRuleNoteFunction(this))
        }

    /**
     * The when covers both violation kinds, and each kind builds one French sentence from the item
     * name and the counts.
     */
    internal fun equipmentRuleNote(violation: EquipmentRuleViolation): String = when (violation) {
        is EquipmentRuleViolation.TooManyCopies -> {
            // A maximum of 1 uses the singular wording. A maximum of 2 reads "2 exemplaires".
            val allowance = if (violation.maximum == 1) "un exemplaire" else "${violation.maximum} exemplaires"
            "Impossible à équiper : ${violation.item.name} est présent ${violation.wornCount} fois, " +
                "alors que cet objet est limité à $allowance."
        }
        is EquipmentRuleViolation.TooManyPrysmaradites ->
            "Impossible à équiper : ${violation.wornCount} Prysmaradites sont présents, alors qu'un seul est autorisé."
    }

    /**
     * Throws for a slot that has no entry in SLOT_LABELS.
     */
    fun slotName(slot: EquipmentSlot): String = SLOT_LABELS.getValue(slot)

    /**
     * The tooltip of an item. With a [progression], the effects are the ones at [petLevel] (or the maximum
     * level when none is given), clamped to the progression's levels.
     */
    fun toTooltip(
        item: EquipmentItem,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<Int, ByteArray>,
        elementIcons: Map<Element, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        setNames: Map<Int, String>,
        forge: ItemForge = ItemForge.none,
        transcendence: TranscendenceRune? = null,
        runeIcons: Map<Int, ByteArray> = emptyMap(),
        petLevel: Int? = null,
        progression: PetProgression? = null,
    ): ItemTooltipModel {
        // wornLevel is null without a progression. Otherwise it is petLevel, or the maximum level
        // when petLevel is null, clamped to the progression's levels. For example, levels 1..100
        // with petLevel 150 gives 100.
        val wornLevel = progression?.let { (petLevel ?: it.maximumLevel).coerceIn(it.levels) }
        // With a progression the effects are computed by PetLevels.effectsAt at that level.
        // Without one the item's own effects are used.
        val effects = if (progression != null && wornLevel != null) {
            PetLevels.effectsAt(item, wornLevel, progression)
        } else {
            item.effects
        }
        // The id lookup is shared by describe and the condition lines.
        val characteristicsById = characteristics.associateBy { it.id }
        // Re-keys the icons from characteristic id to asset and drops characteristics whose icon
        // is not loaded, because describe looks icons up by asset.
        val iconsByAsset = characteristics.mapNotNull { c -> characteristicIcons[c.id]?.let { c.asset to it } }.toMap()
        val iconAssets = EncyclopediaLabels.iconAssetsByReference(templates, characteristicsById)
        // Natural values per characteristic, compared below with the forge's rolls.
        val naturals = ItemNaturals.of(item, templates)

        // Binds the shared lookups so that attack and effect lines are described the same way,
        // differing only in isAttackLine.
        fun describe(effect: ItemEffect, isAttackLine: Boolean): DetailStat? =
            EncyclopediaLabels.describe(
                effect, characteristicsById, iconsByAsset, elementIcons, templates, iconAssets, isAttackLine,
            )

        // Exotic forge lines are listed apart from the effect lines, each as "+value" with an
        // "exo" badge.
        val exotics = forge.exotics.map { (id, value) ->
            DetailStat(
                "+$value",
                nameOf(id, characteristics),
                characteristicIcons[id],
                forgedValue = "exo",
                isExotic = true,
            )
        }
        // For example, a worn level of 80 gives "Familier niv. 80". Without a progression, only
        // the type name is shown.
        val typeLine = wornLevel?.let { "${item.typeName} niv. $it" } ?: item.typeName
        // Items without weapon data have no attack lines.
        val attackLines = item.weapon?.damageLines.orEmpty().mapNotNull { describe(it, true) }
        // A forged line shows its rolled value: a gain over the natural as a badge, a loss as the value itself.
        val effectLines = effects.mapNotNull { effect ->
            val id = ItemNaturals.characteristicOf(effect, templates)
            // rolled is null when the effect maps to no characteristic or the forge holds no roll
            // for it.
            val rolled = id?.let { forge.rolls[it] }
            // A roll of 0 removes the line from the tooltip entirely.
            if (rolled == 0) return@mapNotNull null
            val stat = describe(effect, false) ?: return@mapNotNull null
            // A characteristic without a natural value compares against 0.
            val natural = naturals[id] ?: 0
            // Example with a natural of 40: a roll of 45 shows the badge "+5", a roll of 30
            // replaces the value with "30", and a roll of 40 or no roll leaves the line as
            // described.
            when {
                rolled == null || rolled == natural -> stat
                rolled > natural -> stat.copy(forgedValue = "+${rolled - natural}")
                else -> stat.copy(value = rolled.toString())
            }
        }
        // The rune line shows its grant and characteristic, with the rune's name as badge and its
        // icon trailing.
        val transcendenceStat = transcendence?.let { rune ->
            DetailStat(
                "+${rune.grant}",
                nameOf(rune.characteristicId, characteristics),
                characteristicIcons[rune.characteristicId],
                forgedValue = rune.name,
                trailingIconBytes = runeIcons[rune.iconId],
            )
        }
        // Condition lines are built by EncyclopediaLabels from the item's equip condition.
        val conditionLines = EncyclopediaLabels.conditionLines(item.condition, characteristicsById)
        // Null when the item has no set or the set's name is not in setNames.
        val setName = item.setId?.let { setNames[it] }
        return ItemTooltipModel(
            item.name,
            typeLine,
            item.level,
            attackLines,
            effectLines,
            exotics,
            transcendenceStat,
            conditionLines,
            setName,
            item.description,
        )
    }

    /** Every listed characteristic of the main and combat categories, with the value applied to it. */
    fun toForgemagicEntries(
        characteristics: List<Characteristic>,
        applied: Map<Int, Int>,
    ): List<ForgemagicEntry> = (MAIN_CATEGORIES + COMBAT_CATEGORIES)
        .flatMap { categoryId -> sortedCategory(characteristics, categoryId, ForgemagicEntryOrder) }
        .map { characteristic ->
            ForgemagicEntry(
                characteristicId = characteristic.id,
                label = nameOf(characteristic.id, characteristics),
                value = applied[characteristic.id] ?: 0,
            )
        }

    /**
     * The when covers both picker modes.
     */
    fun labelOf(mode: PickerMode): String = when (mode) {
        PickerMode.LIST -> "Liste"
        PickerMode.GRID -> "Grille"
    }

    /** Every set with at least two pieces worn, most complete first. */
    fun toSetSummaries(
        build: BuildDefinition,
        sets: Map<Int, EquipmentSet>,
        icons: Map<Int, ByteArray>,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<Int, ByteArray>,
        elementIcons: Map<Element, ByteArray>,
        templates: Map<Int, EffectTemplate>,
    ): List<SetSummary> = build.loadout.equipped
        .groupBy { it.setId }
        .mapNotNull { (setId, worn) ->
            if (setId == null) return@mapNotNull null
            // Items outside any set are dropped on the line above, and sets missing from the map
            // are dropped here.
            sets[setId]?.let { it to worn }
        }
        .filter { (_, worn) -> worn.size >= 2 }
        .map { (set, worn) ->
            val wornIds = worn.map { it.id }.toSet()
            // nextRung is the smallest bonus key above the worn count. For example, bonuses at 2,
            // 4 and 6 with 3 pieces worn give 4. Once the worn count reaches the highest key, both
            // nextRung and nextGain are null. missingIcons assumes memberIconIds lines up with
            // itemIds by index.
            SetSummary(
                id = set.id,
                name = set.name,
                level = set.level,
                worn = worn.size,
                total = set.size,
                wornIcons = worn.mapNotNull { icons[it.iconId] },
                // The icons of the members not worn, matched by their index in the set.
                missingIcons = set.itemIds.withIndex()
                    .filterNot { wornIds.contains(it.value) }
                    .mapNotNull { set.memberIconIds.getOrNull(it.index)?.let(icons::get) },
                bonuses = toBonusLines(set.bonusFor(worn.size), characteristics, characteristicIcons, elementIcons, templates),
                nextRung = set.bonuses.keys.filter { it > worn.size }.minOrNull(),
                // What the next bonus rung adds.
                nextGain = set.bonuses.keys
                    .filter { it > worn.size }
                    .minOrNull()
                    ?.let { nextRungGain(set, worn.size, it, characteristics) },
            )
        }
        .sortedWith(SetSummaryWornDescending)

    /** What reaching [rung] adds that the current rung lacks, naming at most two characteristics. */
    private fun nextRungGain(
        set: EquipmentSet,
        worn: Int,
        rung: Int,
        characteristics: List<Characteristic>,
    ): String {
        // Characteristic ids that the current rung's bonus already gives.
        val current = set.bonusFor(worn).map { it.characteristicId }.toSet()
        // Ids the target rung gives that the current one lacks. Negative ids are excluded, and a
        // characteristic appearing twice is named once.
        val added = set.bonusFor(rung)
            .map { it.characteristicId }
            .filter { it >= 0 && it !in current }
            .distinct()
        // When the next rung only raises characteristics already given, no name can be listed, so
        // a generic phrase is returned.
        if (added.isEmpty()) return "des valeurs plus hautes"
        // Only the first two new characteristics are named, in the order the bonus lists them.
        val first = added.take(2)
            .joinToString(", ") { id ->
                EncyclopediaLabels.characteristicName(id, characteristics)
            }
        val more = added.size - 2
        // With four new characteristics this gives "A, B et 2 de plus". With two it gives "A, B".
        return if (more > 0) "$first et $more de plus" else first
    }

    /**
     * Describes set bonuses through the same EncyclopediaLabels path as tooltip effect lines, with
     * isAttackLine false. Effects that describe cannot render are dropped.
     */
    private fun toBonusLines(
        effects: List<ItemEffect>,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<Int, ByteArray>,
        elementIcons: Map<Element, ByteArray>,
        templates: Map<Int, EffectTemplate>,
    ): List<SetBonusLine> {
        val characteristicsById = characteristics.associateBy { it.id }
        val iconsByAsset = characteristics.mapNotNull { c -> characteristicIcons[c.id]?.let { c.asset to it } }.toMap()
        val iconAssets = EncyclopediaLabels.iconAssetsByReference(templates, characteristicsById)
        return effects
            .mapNotNull { effect ->
                EncyclopediaLabels.describe(effect, characteristicsById, iconsByAsset, elementIcons, templates, iconAssets, false)
            }
            .map { SetBonusLine(label = it.label, value = it.value, icon = it.iconBytes) }
    }

    /** Every piece the set picker offers, with whether it is already worn and whether it is selected. */
    fun toSetPieces(
        editor: SetEquipEditor,
        icons: Map<Int, ByteArray>,
        worn: Set<Int>,
    ): List<SetPiece> = editor.items.map { item ->
        SetPiece(
            id = item.id,
            name = item.name,
            kind = "${item.typeName} · niv. ${item.level}",
            icon = icons[item.iconId],
            isWorn = item.id in worn,
            isSelected = item.id in editor.selected,
        )
    }

    /**
     * The worn pieces that equipping the selected ones would replace, and the other sets that would lose
     * pieces because of it. Null when nothing worn is replaced.
     */
    fun setEquipWarning(
        build: BuildDefinition,
        editor: SetEquipEditor,
        sets: Map<Int, EquipmentSet>,
    ): String? {
        // Ids of the pieces currently worn, used to skip selected pieces that need no change.
        val alreadyWorn = build.loadout.equipped.map { it.id }.toSet()
        val arriving = editor.items.filter { it.id in editor.selected && it.id !in alreadyWorn }
        // When every selected piece is already worn, nothing would be replaced.
        if (arriving.isEmpty()) return null

        // Equipped one after the other, so each piece sees the positions the previous ones took.
        var after = build
        // The worn pieces that equipping would push out, in the order they are met.
        val displaced = mutableListOf<EquipmentItem>()
        for (item in arriving) {
            // A free position in the slot means this piece displaces nothing.
            val free = after.loadout.firstFreePosition(item.slot)
            // The target position comes from positionFor and defaults to 0.
            val position = after.loadout.positionFor(item.slot) ?: 0
            // With no free position, the occupant of the target position is read from the running
            // state after, then recorded as displaced.
            if (free == null) after.loadout.positionsOf(item.slot).getOrNull(position)?.let(displaced::add)
            // Each piece is equipped on the running state, so the next piece sees the slots that
            // earlier pieces filled.
            after = after.equipping(item, position)
        }
        // No warning is given when every arriving piece found a free position.
        if (displaced.isEmpty()) return null

        // Sets other than the one being equipped that end up with fewer pieces.
        val broken = displaced.mapNotNull { it.setId }.distinct()
            .filter { it != editor.set.id }
            .mapNotNull { setId ->
                val set = sets[setId] ?: return@mapNotNull null
                // The counts compare the original build with the final running state. For example,
                // 5 pieces before and 3 after gives "Name tomberait à 3/8" for a set of 8.
                val wornBefore = build.loadout.equipped.count { it.setId == setId }
                val wornAfter = after.loadout.equipped.count { it.setId == setId }
                // A set whose count did not drop adds no line, even when one of its pieces was
                // displaced.
                if (wornAfter < wornBefore) "${set.name} tomberait à $wornAfter/${set.size}" else null
            }
        // Both "pièce" and "portée" take the plural when more than one piece is displaced.
        val lose = "Remplacera ${displaced.size} pièce${if (displaced.size > 1) "s" else ""} " +
            "portée${if (displaced.size > 1) "s" else ""} : ${displaced.joinToString(", ") { it.name }}."
        // The set-loss lines, if any, follow the replaced pieces in the same sentence block.
        return if (broken.isEmpty()) lose else "$lose ${broken.joinToString(", ")}."
    }

    /** The grid of item kinds, with the icon of each kind's type item when it is loaded. */
    fun toTypeOptions(types: List<String>, icons: Map<Int, ByteArray>): List<TypeOption> = types.map { name ->
        TypeOption(name = name, icon = TYPE_ICONS[name]?.let(icons::get))
    }

    /** The thresholds page, one group per category. */
    fun toThresholdGroups(
        characteristics: List<Characteristic>,
        icons: Map<Int, ByteArray>,
        thresholds: Map<Int, Int>,
        templates: Map<Int, EffectTemplate>,
    ): List<ThresholdGroup> {
        // Characteristics whose every template is written in percent.
        val inPercent = templates.values
            .filter { it.characteristicId >= 0 }
            .groupBy { it.characteristicId }
            .filterValues { all -> all.all { it.isInPercent } }
            .keys
        // One group per main and combat category, in that order. Categories with no visible
        // characteristic are dropped.
        return (MAIN_CATEGORIES + COMBAT_CATEGORIES).mapNotNull { categoryId ->
            val options = sortedCategory(characteristics, categoryId, ThresholdGroupOrder).map { characteristic ->
                ThresholdOption(
                    characteristic.id,
                    characteristic.name,
                    nameOf(characteristic.id, characteristics),
                    thresholds[characteristic.id],
                    icons[characteristic.id],
                    characteristic.id in inPercent,
                )
            }
            // The title comes from CATEGORY_TITLES, and an unknown category gets an empty title.
            if (options.isEmpty()) null else ThresholdGroup(CATEGORY_TITLES[categoryId] ?: "", options)
        }
    }

    /** What the forge did, in words: overs, exotics and the count of rolls below the natural maximum. Null when there is nothing to say. */
    fun forgeNote(forge: ItemForge, naturals: Map<Int, Int>, characteristics: List<Characteristic>): String? {
        // Rolls above their natural value, shown as the gain. For example, natural 40 and roll 45
        // give "+5 Name (over)". A characteristic without a natural value compares against 0.
        val over = forge.rolls.mapNotNull { (id, value) ->
            (value - (naturals[id] ?: 0)).takeIf { it > 0 }?.let { "+$it ${nameOf(id, characteristics)} (over)" }
        }
        // Each exotic line is listed with its whole value.
        val exotic = forge.exotics.map { (id, value) -> "+$value ${nameOf(id, characteristics)} (exo)" }
        // Rolls below their natural value are only counted, not named.
        val downed = forge.rolls.count { (id, value) -> value < (naturals[id] ?: 0) }
        // For example, 2 such rolls give "2 jets sous le maximum", and 1 gives the singular.
        val low = downed.takeIf { it > 0 }?.let {
            "$it jet${if (it > 1) "s" else ""} sous le maximum"
        }
        // Parts are joined in the order overs, exotics, low count. The result is null when all
        // three are empty.
        return (over + exotic + listOfNotNull(low)).joinToString(", ").takeIf { it.isNotBlank() }
    }

    /** The rune's name and what it grants. */
    fun transcendenceNote(rune: TranscendenceRune, characteristics: List<Characteristic>): String =
        "${rune.name} : +${rune.grant} ${nameOf(rune.characteristicId, characteristics)}"

    /** The rank a rune carries, read off the second word of its name. */
    fun transcendenceRank(rune: TranscendenceRune): String = when (rune.name.split(' ').getOrNull(1)) {
        "Pata" -> "Pa Ta"
        "Rata" -> "Ra Ta"
        else -> "Ta"
    }

    /**
     * The transcendence runes ordered by category, then display order, then tier, each with the reason it
     * cannot go on the item, if any.
     */
    fun toRuneTiles(
        naturals: Map<Int, Int>,
        itemLevel: Int,
        isForged: Boolean,
        characteristics: List<Characteristic>,
    ): List<RuneTile> {
        // Runes whose characteristic is not in the list sort after the others at both the category
        // and the display-order level.
        val characteristicsById = characteristics.associateBy { it.id }
        val ordered = TranscendenceRunes.all.sortedWith(
            compareBy<TranscendenceRune>(
                { characteristicsById[it.characteristicId]?.categoryId ?: Int.MAX_VALUE },
                { characteristicsById[it.characteristicId]?.displayOrder ?: Int.MAX_VALUE },
                { it.tier },
            ),
        )
        // Each tile is built from the rune and the item's natural value for the rune's
        // characteristic, which defaults to 0.
        return ordered.map { rune ->
            val natural = naturals[rune.characteristicId] ?: 0
            // blockOn returns the reason the rune cannot be applied, or null when it can.
            val block = TranscendenceRunes.blockOn(rune, natural, itemLevel, isForged)
            // The weight uses integer division of the tier cost in hundredths. For example, 250
            // shows "poids 2".
            RuneTile(
                key = rune.iconId,
                name = rune.name,
                rank = transcendenceRank(rune),
                grant = "+${rune.grant}",
                statistic = nameOf(rune.characteristicId, characteristics),
                weight = "poids ${rune.tier.costHundredths / 100}",
                level = "niv. ${rune.minimumItemLevel}",
                group = characteristicsById[rune.characteristicId]
                    ?.let { CATEGORY_TITLES[it.categoryId] }
                    ?: "Autres",
                blocker = block?.let { runeBlocker(it, rune, natural) },
            )
        }
    }

    /** The item's natural lines as text, one per characteristic. */
    fun toItemLines(
        item: EquipmentItem,
        naturals: Map<Int, Int>,
        characteristics: List<Characteristic>,
        templates: Map<Int, EffectTemplate>,
    ): List<String> = item.effects
        .mapNotNull { ItemNaturals.characteristicOf(it, templates) }
        .distinct()
        .mapNotNull { characteristicId ->
            naturals[characteristicId]?.let { "$it ${nameOf(characteristicId, characteristics)}" }
        }

    /**
     * Only the exact type name "Familier" gets the pet wording, and every other type gets the
     * mount wording.
     */
    fun petLevelLabel(item: EquipmentItem): String =
        if (item.typeName == "Familier") "Niveau du familier…" else "Niveau de la monture…"

    /**
     * Joins the type, the character level the item requires and the progression's level range.
     */
    fun petLevelSubtitle(item: EquipmentItem, progression: PetProgression): String =
        "${item.typeName} · équipable dès le niveau ${item.level} du personnage · " +
            "niveau ${progression.minimumLevel} à ${progression.maximumLevel}"

    /** The levels marked on the slider: both ends, and 50 and 100 when they are in range. */
    fun petLevelMarks(progression: PetProgression): List<Int> = listOf(
        progression.minimumLevel,
        50,
        100,
        progression.maximumLevel,
    )
        .filter { it in progression.levels }
        .distinct()
        .sorted()

    /** What a pet's lines give at [level], next to what they give at the maximum level. */
    fun toLevelRows(
        item: EquipmentItem,
        level: Int,
        progression: PetProgression,
        characteristics: List<Characteristic>,
        templates: Map<Int, EffectTemplate>,
    ): List<LevelRow> = item.effects.mapNotNull { effect ->
        val characteristicId = ItemNaturals.characteristicOf(effect, templates) ?: return@mapNotNull null
        // Effects that map to no characteristic are skipped.
        val name = nameOf(characteristicId, characteristics)
        // now is null when the progression has no values for this effect.
        val now = progression.valueAt(effect.effectId, level)
        // A line without a progression keeps its fixed value.
        if (now == null) LevelRow(name, effect.bestValue.signed(), "fixe") else {
            // When the maximum level has no value, the current one is shown as the maximum.
            val max = progression.valueAt(effect.effectId, progression.maximumLevel) ?: now
            // For example, a value of 12 now and 20 at level 100 gives "+12" next to "20 au niv.
            // 100".
            LevelRow(name, now.signed(), "$max au niv. ${progression.maximumLevel}")
        }
    }

    /**
     * Zero and positive values get a plus sign: 0 gives "+0", and -3 stays "-3".
     */
    private fun Int.signed(): String = if (this >= 0) "+$this" else this.toString()

    /** Why a rune cannot go on the item, in words. */
    private fun runeBlocker(block: TranscendenceBlock, rune: TranscendenceRune, natural: Int): String = when (block) {
        // The when covers each TranscendenceBlock case with one French reason.
        TranscendenceBlock.FORGED -> "objet forgé"
        // Names the minimum item level the rune requires.
        TranscendenceBlock.ITEM_LEVEL -> "niveau ${rune.minimumItemLevel} requis"
        TranscendenceBlock.WEIGHT -> {
            // A negative natural is clamped to 0 before weighing. The weight is turned into whole
            // units by integer division by 100, or is null when the characteristic has no weight.
            val weight = ForgeWeights.weigh(rune.characteristicId, natural.coerceAtLeast(0))?.let { it / 100 }
            val limit = 101
            // The text shows the line's weight plus the rune's weight against the limit. For
            // example, weight 95 with a rune of 10 gives "ligne trop haute (95 + 10 > 101)".
            if (weight == null) "statistique sans poids" else "ligne trop haute ($weight + ${rune.tier.costHundredths / 100} > $limit)"
        }
    }

    /** The unmet parts of [condition], one per line; null when everything is met. */
    fun conditionNote(
        condition: EquipCondition?,
        values: Map<Int, Int>,
        characteristics: List<Characteristic>,
        setPieces: Map<Int, Int>,
    ): String? = ConditionCheck.unmet(condition, values, setPieces)
        .joinToString("\n") { conditionNoteLine(it, characteristics, values, setPieces) }
        .takeIf(String::isNotBlank)

    /** One line per unmet operand, with what the character or the build currently has. */
    private fun conditionNoteLine(
        operand: ConditionOperand,
        characteristics: List<Characteristic>,
        values: Map<Int, Int>,
        setPieces: Map<Int, Int>,
    ): String = when (operand) {
        is ConditionOperand.OnCharacteristic -> {
            // Builds the line from the characteristic name, the comparison symbol, the required
            // value and the character's current value.
            val characteristic = nameOf(operand.characteristicId, characteristics)
            val comparison = COMPARISONS[operand.comparison] ?: "="
            // A characteristic missing from values is reported as 0.
            val have = values[operand.characteristicId] ?: 0
            "$characteristic $comparison ${operand.value} : le personnage en a $have"
        }
        is ConditionOperand.Opaque -> {
            // The reported count is whatever ConditionCheck.linksOf computes from the worn set
            // pieces.
            val worn = ConditionCheck.linksOf(setPieces)
            // The operand's text comes from EncyclopediaLabels, followed by what the build wears.
            EncyclopediaLabels.opaqueLine(operand) + " : le build en porte $worn"
        }
    }

    /** The forge editor's rows: the item's own lines in [order], then its exotic lines. */
    fun toForgeRows(
        draft: ItemForge,
        naturals: Map<Int, Int>,
        characteristics: List<Characteristic>,
        order: List<Int>,
    ): List<ForgeRow> {
        // order is deduplicated and limited to characteristics the item has naturally. Natural
        // lines absent from order get no row.
        val forged = order.distinct().filter { it in naturals }.map { characteristicId ->
            val natural = naturals.getValue(characteristicId)
            // The shown value comes from the draft, given the natural value. The maximum is the
            // highest value the draft can afford for this line.
            ForgeRow(
                characteristicId = characteristicId,
                label = nameOf(characteristicId, characteristics),
                value = draft.valueOf(characteristicId, natural),
                natural = natural,
                maximum = draft.highestAffordable(characteristicId, naturals),
            )
        }
        // Exotic rows come after the natural ones, sorted by characteristic id, with a natural of
        // 0 and the exotic flag passed to highestAffordable.
        val exotics = draft.exotics.keys.sorted().map { characteristicId ->
            ForgeRow(
                characteristicId = characteristicId,
                label = nameOf(characteristicId, characteristics),
                value = draft.exotics.getValue(characteristicId),
                natural = 0,
                maximum = draft.highestAffordable(characteristicId, naturals, true),
                isExotic = true,
            )
        }
        // Natural rows first, then exotic rows.
        return forged + exotics
    }

    /** Characteristics that can be added as exotic lines: forgeable, and not already on the item. */
    fun toForgeAddable(
        draft: ItemForge,
        naturals: Map<Int, Int>,
        characteristics: List<Characteristic>,
    ): List<ForgeRow> = characteristics
        .filter { it.name.isNotBlank() && it.id !in HIDDEN }
        .filter { characteristic ->
            ForgeWeights.isForgeable(characteristic.id) &&
                characteristic.id !in naturals && characteristic.id !in draft.exotics
        }
        .sortedWith(ForgeAddableOrder)
        .map { characteristic ->
            ForgeRow(
                characteristicId = characteristic.id,
                label = nameOf(characteristic.id, characteristics),
                value = 0,
                natural = 0,
                maximum = 0,
                isExotic = true,
            )
        }

    /**
     * Single point for characteristic names in this object, delegating to EncyclopediaLabels.
     */
    private fun nameOf(characteristicId: Int, characteristics: List<Characteristic>): String =
        EncyclopediaLabels.characteristicName(characteristicId, characteristics)

    /**
     * Overloads labelOf for primary characteristics and names them by their characteristic id.
     */
    fun labelOf(primary: PrimaryCharacteristic, characteristics: List<Characteristic>): String =
        EncyclopediaLabels.characteristicName(primary.characteristicId, characteristics)

    /** The named, visible characteristics of a category, in display order. */
    private fun sortedCategory(
        characteristics: List<Characteristic>,
        categoryId: Int,
        order: Comparator<Characteristic> = SheetOrder,
    ): List<Characteristic> = characteristics
        .filter { it.categoryId == categoryId && it.name.isNotBlank() && it.id !in HIDDEN }
        .sortedWith(order)

    /**
     * delta is null without a preview. Otherwise it is preview minus current, so 100 now and 120
     * in preview gives 20. The ceiling and the note are null for characteristics missing from
     * their tables.
     */
    private fun toSheetRow(stats: BuildStats, preview: BuildStats?, characteristic: Characteristic): SheetRow =
        SheetRow(
            characteristicId = characteristic.id,
            label = characteristic.name,
            value = stats.valueOf(characteristic.id),
            delta = preview?.let { it.valueOf(characteristic.id) - stats.valueOf(characteristic.id) },
            ceiling = CharacteristicIds.usefulCeilings[characteristic.id],
            note = NOTES[characteristic.id],
        )
}
