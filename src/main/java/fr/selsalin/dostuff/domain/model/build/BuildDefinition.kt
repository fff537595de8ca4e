package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot

/**
 * A build design: the level, the player-facing choice (class, gender), the stat points (scrolled and
 * allocated), the forgemagic, the per-position forges and transcendences, the loadout and the pet level.
 *
 * [scrolled] and [allocated] are private and reachable only through the `scrollOf` / `allocationOf`
 * accessors: a point is gained or lost only through the budgeted paths ([withScroll],
 * [withAllocation]). [forges] and [transcendences] are **mutually exclusive**: no position may carry
 * both a forge and a transcendence at the same time, and the model refuses to express anything else.
 */
data class BuildDefinition(
    val level: Int = 200,
    val characterClass: CharacterClass = CharacterClass.default,
    val gender: Gender = Gender.default,
    private val scrolled: Map<PrimaryCharacteristic, Int> = emptyMap(),
    private val allocated: Map<PrimaryCharacteristic, Int> = emptyMap(),
    val forgemagic: Map<Int, Int> = emptyMap(),
    val forges: Map<LoadoutPosition, ItemForge> = emptyMap(),
    val transcendences: Map<LoadoutPosition, TranscendenceRune> = emptyMap(),
    val loadout: BuildLoadout = BuildLoadout.empty,
    val petLevel: Int? = null,
) {
    /**
     * Runs on every copy as well, so withForge, withTranscendence and equipping must clear the
     * other map in the same copy call, or construction throws IllegalArgumentException.
     */
    init {
        require(forges.keys.intersect(transcendences.keys).isEmpty()) {
            "A position cannot be forged and transcended at the same time"
        }
    }

    /** Points the level has awarded to date, the level clamped to `1..200`. */
    val pointsAwarded: Int get() = GameRules.pointsAwardedAt(level.coerceIn(1, 200))

    /** Points the manual allocation spends, summed over all the stats. */
    val pointsSpent: Int get() = PrimaryCharacteristic.entries.sumOf { it.pointsToReach(allocationOf(it)) }

    /** Points the scrolls save the player, summed over all the stats. */
    val pointsSavedByScrolling: Int get() = PrimaryCharacteristic.entries.sumOf { it.pointsToReach(scrollOf(it)) }

    /** Scrolls washed on [primary], clamped to `0..100`. */
    fun scrollOf(primary: PrimaryCharacteristic): Int = scrolled[primary]?.coerceIn(0, 100) ?: 0

    /** Points allocated to [primary] by hand, on top of the scrolls (non-negative). */
    fun allocationOf(primary: PrimaryCharacteristic): Int = allocated[primary]?.coerceAtLeast(0) ?: 0

    /** Variant with [primary] washed for [value] scrolls, clamped to `0..100`. */
    fun withScroll(primary: PrimaryCharacteristic, value: Int): BuildDefinition =
        copy(scrolled = scrolled + Pair(primary, value.coerceIn(0, 100)))

    /**
     * Maximum value [primary] may reach with the points not already spent on the other stats.
     * Recomputed from the same economy as [pointsSpent]: an allocation cannot steal the points of
     * the other stats.
     */
    fun maximumAffordable(primary: PrimaryCharacteristic): Int {
        // This stat's own current cost is handed back, so its existing allocation counts as
        // spendable when re-targeting it. For example, with 995 awarded and 600 spent, 200 of them
        // on this stat, 995 - 400 = 595 points are left to reach the new value.
        val remaining = pointsAwarded - (pointsSpent - primary.pointsToReach(allocationOf(primary)))
        // withLevel does not re-clamp allocations, so after a level drop the other stats can
        // already exceed the pool. The floor at zero keeps the maximum at what zero points buy.
        return primary.valueAffordableWith(remaining.coerceAtLeast(0))
    }

    /**
     * Variant with [value] points allocated to [primary], clamped to `0..maximumAffordable(primary)`.
     *
     * The maximum is computed from the budget's point of view: allocating points to a stat therefore
     * reduces accordingly what the others may take — the points never exceed the pool.
     */
    fun withAllocation(primary: PrimaryCharacteristic, value: Int): BuildDefinition =
        copy(allocated = allocated + Pair(primary, value.coerceIn(0, maximumAffordable(primary))))

    /** Variant with [value] points of forgemagic on [characteristicId]. `0` removes the entry. */
    fun withForgemagic(characteristicId: Int, value: Int): BuildDefinition =
        copy(forgemagic = if (value == 0) forgemagic - characteristicId else forgemagic + (characteristicId to value))

    /** The forging applied to the equipment placed at [position] ([ItemForge.none] when none is set). */
    fun forgeAt(position: LoadoutPosition): ItemForge = forges[position] ?: ItemForge.none

    /** The transcendence rune on [position], when one is set. */
    fun transcendenceAt(position: LoadoutPosition): TranscendenceRune? = transcendences[position]

    /**
     * Variant with [forge] applied to [position]. A non-empty forge occupies the position and **empties
     * the transcendence**: the two never coexist. [ItemForge.none] removes the entry
     * rather than storing a forging without lines.
     */
    fun withForge(position: LoadoutPosition, forge: ItemForge): BuildDefinition = copy(
        forges = if (forge.isEmpty) forges - position else forges + (position to forge),
        transcendences = if (forge.isEmpty) transcendences else transcendences - position,
    )

    /**
     * Variant with [rune] as the transcendence of [position], or no transcendence for `null`. A
     * transcendence occupies the position and **empties the forging**: the two never coexist.
     */
    fun withTranscendence(position: LoadoutPosition, rune: TranscendenceRune?): BuildDefinition = copy(
        forges = if (rune == null) forges else forges - position,
        transcendences = if (rune == null) transcendences - position else transcendences + (position to rune),
    )

    /**
     * Variant with [item] placed in the loadout. A `null` [position] picks the first free position of
     * the item's slot — no-op when none is free. Any forge or transcendence attached to the targeted
     * position is emptied: the receiving equipment starts unforged.
     *
     * Placing a [fr.selsalin.dostuff.domain.model.EquipmentSlot.PET] **empties the pet level** ([petLevel] back
     * to `null`).
     */
    fun equipping(item: EquipmentItem, position: Int?): BuildDefinition {
        // An explicit position is taken as given. Only a null one falls back to the first free
        // position, and with none free the build comes back unchanged.
        val target = position ?: loadout.firstFreePosition(item.slot) ?: return this
        // Forges and transcendences are keyed by slot plus position, so dropping that key makes
        // the incoming item start unforged. A new pet also resets the previous pet level.
        return copy(
            loadout = loadout.equip(item, target),
            forges = forges - LoadoutPosition(item.slot, target),
            transcendences = transcendences - LoadoutPosition(item.slot, target),
            petLevel = if (item.slot == EquipmentSlot.PET) null else petLevel,
        )
    }

    /** Variant with the pet set to [level], or off for `null`. */
    fun withPetLevel(level: Int?): BuildDefinition = copy(petLevel = level)

    /** Variant with the [slot] occupant taken off, forge and transcendence removed with it. */
    fun unequipping(slot: EquipmentSlot, position: Int): BuildDefinition = copy(
        loadout = loadout.unequip(slot, position),
        forges = forges - LoadoutPosition(slot, position),
        transcendences = transcendences - LoadoutPosition(slot, position),
        petLevel = if (slot == EquipmentSlot.PET) null else petLevel,
    )

    /** Variant at [value], clamped to the levels that exist (`1..200`). */
    fun withLevel(value: Int): BuildDefinition = copy(
        level = value.coerceIn(1, 200),
    )
}
