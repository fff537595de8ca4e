package fr.selsalin.dostuff.domain.usecase.build

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemEffect
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.build.DerivedCharacteristic
import fr.selsalin.dostuff.domain.model.build.GameRules
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PetLevels
import fr.selsalin.dostuff.domain.model.build.PetProgressions
import fr.selsalin.dostuff.domain.model.build.PrimaryBreakdown
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic

/**
 * Computes a build's characteristics: equipment totals first, then each
 * primary's breakdown, then the final values keyed by characteristic id.
 */
class ComputeBuildStatsUseCase {

    operator fun invoke(
        build: BuildDefinition,
        sets: Map<Int, EquipmentSet> = emptyMap(),
        templates: Map<Int, EffectTemplate> = emptyMap(),
        progressions: PetProgressions = PetProgressions.empty,
    ): BuildStats {
        // Clamped to 1..200 for the rules lookups and the reported level; the point counts below
        // are passed through unclamped.
        val level = build.level.coerceIn(1, 200)
        // Order matters: primaries need the equipment share, and the final values need both.
        val equipment = equipmentTotals(build, sets, templates, progressions)
        val primaries = resolvePrimaries(build, equipment)
        val values = resolveValues(build, level, equipment, primaries)

        return BuildStats(
            level = level,
            pointsAwarded = build.pointsAwarded,
            pointsSpent = build.pointsSpent,
            pointsSavedByScrolling = build.pointsSavedByScrolling,
            primaries = primaries,
            values = values,
        )
    }

    /**
     * Every flat contribution, keyed by characteristic id. Sources, in order:
     * the worn pieces, the equipped sets, the forgemagic values.
     */
    private fun equipmentTotals(
        build: BuildDefinition,
        sets: Map<Int, EquipmentSet>,
        templates: Map<Int, EffectTemplate>,
        progressions: PetProgressions,
    ): MutableMap<Int, Int> {
        // Insertion-ordered, so the result lists ids in the order they first gain a contribution.
        val totals = LinkedHashMap<Int, Int>()

        // The worn pieces — each natural passed through the piece's forge.
        build.loadout.occupied.forEach { (position, item) ->
            val forge = build.forgeAt(position)
            val naturals = naturalsOf(
                build = build,
                position = position,
                item = item,
                templates = templates,
                progressions = progressions,
            )
            naturals.forEach { (id, natural) ->
                totals.addTo(id, forge.valueOf(id, natural))
            }
            // Exotic stats added as they are.
            forge.exotics.forEach { (id, value) -> totals.addTo(id, value) }
            // Transcendence rune, when the position has one.
            build.transcendenceAt(position)
                ?.let { totals.addTo(it.characteristicId, it.grant) }
        }

        // Set bonuses.
        setBonuses(build, sets).forEach { accumulate(templates, totals, it) }

        // Forgemagic values.
        build.forgemagic.forEach { (id, value) -> totals.addTo(id, value) }
        return totals
    }

    /**
     * One piece's naturals.
     *
     * - A pet with a pet level and a progression entry → [PetLevels.of].
     * - Anything else → [ItemNaturals.of].
     */
    private fun naturalsOf(
        build: BuildDefinition,
        position: LoadoutPosition,
        item: EquipmentItem,
        templates: Map<Int, EffectTemplate>,
        progressions: PetProgressions,
    ): Map<Int, Int> {
        val level =
            build.petLevel?.takeIf { position.slot == EquipmentSlot.PET }
        // A progression is only looked up for the pet slot when a pet level is set; a missing
        // entry falls back to plain naturals.
        val progression = level?.let { progressions.get(item.id) }
        return if (level != null && progression != null) {
            PetLevels.of(item, level, progression, templates)
        } else {
            ItemNaturals.of(item, templates)
        }
    }

    /**
     * The bonuses of every worn set, for the number of its pieces equipped.
     */
    private fun setBonuses(
        build: BuildDefinition,
        sets: Map<Int, EquipmentSet>,
    ): List<ItemEffect> {
        // Pieces without a set are skipped; a set id absent from the map, or with no bonus at that
        // count, adds nothing.
        val counts = build.loadout.equipped.mapNotNull { it.setId }.groupingBy { it }.eachCount()
        val effects = mutableListOf<ItemEffect>()
        counts.forEach { (setId, worn) ->
            effects += sets[setId]?.bonusFor(worn).orEmpty()
        }
        return effects
    }

    /** Scroll, allocation and equipment share of each primary. */
    private fun resolvePrimaries(
        build: BuildDefinition,
        equipment: Map<Int, Int>,
    ): Map<PrimaryCharacteristic, PrimaryBreakdown> =
        PrimaryCharacteristic.entries.associateWith { primary ->
            PrimaryBreakdown(
                build.scrollOf(primary),
                build.allocationOf(primary),
                equipment[primary.characteristicId] ?: 0,
            )
        }

    /**
     * The equipment totals, the primaries' totals, the base values, then the
     * derived characteristics.
     */
    private fun resolveValues(
        build: BuildDefinition,
        level: Int,
        equipment: Map<Int, Int>,
        primaries: Map<PrimaryCharacteristic, PrimaryBreakdown>,
    ): Map<Int, Int> {
        // Primaries below overwrite rather than add, since each breakdown total already holds the
        // equipment share at that id.
        val values = equipment.toMutableMap()

        // A primary characteristic's value is its resolved total.
        primaries.forEach { (primary, breakdown) ->
            values[primary.characteristicId] = breakdown.total
        }

        // Base values
        values.addTo(
            0,
            GameRules.lifeFromLevel(level) +
                primaries.total(PrimaryCharacteristic.VITALITY),
        )
        values.addTo(1, GameRules.actionPointsAt(level))
        values.addTo(23, 3)
        // Strength counts five per point: a strength total of 20 gives 1000 + 100 = 1100.
        values.addTo(40, 1000 + primaries.total(PrimaryCharacteristic.STRENGTH) * 5)
        values.addTo(48, 100)
        values.addTo(26, 1)

        // Primaries
        val initiativeSource = CharacteristicIds.initiativeSources.sumOf { primaries.total(it) }
        // Sums the totals of the primaries listed in initiativeSources; an empty list adds 0.
        values.addTo(44, initiativeSource)

        // Generic damage — added to every elemental damage.
        val equipmentDamage = values[16] ?: 0
        // Read after the primaries and base values were written. The zero check keeps elemental
        // ids out of the map when there is nothing to add.
        if (equipmentDamage != 0) {
            CharacteristicIds.elementalDamage.forEach { id -> values.addTo(id, equipmentDamage) }
        }

        // Derived characteristics, each from its source primary.
        DerivedCharacteristic.entries.forEach { derived ->
            values.addTo(derived.characteristicId, derived.contributionFrom(primaries.total(derived.source)))
        }

        return values
    }

    /**
     * A missing id counts as 0 and is inserted; Int sums wrap on overflow with no check.
     */
    private fun MutableMap<Int, Int>.addTo(id: Int, amount: Int) {
        put(id, (get(id) ?: 0) + amount)
    }

    /**
     * Adds a set bonus effect to the totals when it maps to a characteristic.
     */
    private fun accumulate(
        templates: Map<Int, EffectTemplate>,
        totals: MutableMap<Int, Int>,
        effect: ItemEffect,
    ) {
        // Effects that map to no characteristic are dropped; otherwise the effect's best value
        // counts.
        val id = ItemNaturals.characteristicOf(effect, templates) ?: return
        totals.addTo(id, effect.bestValue)
    }

    /**
     * Never missing here, because resolvePrimaries fills every entry; a partial map would throw
     * from getValue.
     */
    private fun Map<PrimaryCharacteristic, PrimaryBreakdown>.total(primary: PrimaryCharacteristic): Int =
        getValue(primary).total
}
