package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot

/**
 * A named, persisted export of a [BuildDefinition].
 *
 * Persistence captures the whole model (loadout, characteristics, scroll upgrades, forges, class
 * and gender) so it can be restored and edited again. Items are stored as integer ids only
 * ([itemIds]).
 */
data class SavedBuild(
    val id: String,
    val name: String,
    val level: Int,
    val characterClass: CharacterClass,
    val gender: Gender,
    val scrolled: Map<PrimaryCharacteristic, Int>,
    val allocated: Map<PrimaryCharacteristic, Int>,
    val forgemagic: Map<Int, Int>,
    val forges: Map<LoadoutPosition, ItemForge>,
    val transcendences: Map<LoadoutPosition, TranscendenceRune> = emptyMap(),
    val itemIds: Map<fr.selsalin.dostuff.domain.model.EquipmentSlot, List<Int?>>,
    /** When the build was saved, epoch millis. */
    val savedAtEpochMilli: Long,
    val petLevel: Int? = null,
) {
    init {
        // This also runs on copy(), so any instance with a position in both maps throws
        // IllegalArgumentException.
        require(forges.keys.intersect(transcendences.keys).isEmpty()) {
            "A saved position cannot be forged and transcended at the same time"
        }
    }
    /** Rebuilds the editable [BuildDefinition], resolving item ids through [itemsById]. */
    fun toDefinition(itemsById: Map<Int, EquipmentItem>): BuildDefinition {
        // Ids absent from itemsById become null positions instead of failing, and each slot keeps
        // its position count.
        val loadout = BuildLoadout(
            itemIds.mapValues { (_, positions) -> positions.map { id -> id?.let(itemsById::get) } },
        )
        return BuildDefinition(
            level = level,
            characterClass = characterClass,
            gender = gender,
            scrolled = scrolled,
            allocated = allocated,
            forgemagic = forgemagic,
            forges = forges,
            transcendences = transcendences,
            loadout = loadout,
            petLevel = petLevel,
        )
    }

    /** Every distinct item id this build references. */
    val referencedItemIds: List<Int> get() = itemIds.values.flatten().filterNotNull().distinct()

    companion object {

        /** The suffix a duplicate carries : either bare (first copy) or numbered ("copie 2"…). */
        private val COPY_PATTERN = Regex("""\s+copie(?:\s+(\d+))?$""", RegexOption.IGNORE_CASE)

        /**
         * Next free name for a copy of a build called [source], given the [taken] names.
         *
         * The first copy keeps the source's name ("Mon stuff copie") ; duplicating an already
         * duplicated build numbers it ("Mon stuff copie 2", "copie 3"…). Re-deriving the counter
         * from the source name alone is enough to walk the whole chain without ever storing it — and
         * never stacks the suffix into the unreadable "Mon stuff copie copie".
         */
        fun copyNameFor(source: String, taken: Set<String>): String {
            val trimmed = source.trim().ifBlank { "Stuff sans nom" }
            // The pattern is anchored with $, so only a trailing suffix counts, and it needs
            // whitespace before "copie".
            val match = COPY_PATTERN.find(trimmed)
            // The match is case-insensitive, so "Mon stuff COPIE 3" yields base "Mon stuff" and
            // the new name uses lowercase "copie".
            val base = match?.let { trimmed.take(it.range.first).trim() }?.ifBlank { "Stuff sans nom" } ?: trimmed
            // None, or the bare copy 1 — the counter is what already exists in the source name.
            val from = match?.groupValues?.get(1)?.toIntOrNull() ?: if (match != null) 1 else 0
            // The sequence is unbounded, but first() always ends because taken is finite. For
            // example, "Mon stuff copie 2" with "Mon stuff copie 3" taken gives "Mon stuff copie
            // 4".
            return generateSequence(from + 1) { it + 1 }
                .map { index -> if (index <= 1) "$base copie" else "$base copie $index" }
                .first { it !in taken }
        }

        /** Snapshots a [definition] into a named build, trimming whitespace from the name. */
        fun of(id: String, name: String, definition: BuildDefinition, savedAtEpochMilli: Long): SavedBuild =
            SavedBuild(
                id = id,
                name = name.trim().ifBlank { "Stuff sans nom" },
                level = definition.level,
                characterClass = definition.characterClass,
                gender = definition.gender,
                scrolled = PrimaryCharacteristic.entries.associateWith {
                    // Characteristics at zero or below are not stored; only positive values
                    // survive the snapshot.
                    definition.scrollOf(it)
                }.filterValues { it > 0 },
                allocated = PrimaryCharacteristic.entries.associateWith {
                    definition.allocationOf(it)
                }.filterValues { it > 0 },
                forgemagic = definition.forgemagic,
                forges = definition.forges.filterKeys { position ->
                    definition.loadout.positionsOf(position.slot).getOrNull(position.index) != null
                },
                transcendences = definition.transcendences.filterKeys { position ->
                    definition.loadout.positionsOf(position.slot).getOrNull(position.index) != null
                },
                // Only slots holding at least one item are kept.
                itemIds = EquipmentSlot.entries.associateWith { slot ->
                    definition.loadout.positionsOf(slot).map { it?.id }
                }.filterValues { positions -> positions.any { it != null } },
                savedAtEpochMilli = savedAtEpochMilli,
                petLevel = definition.petLevel
                    .takeIf { definition.loadout.positionsOf(EquipmentSlot.PET).firstOrNull() != null },
            )
    }
}
