package fr.selsalin.dostuff.presentation.page.builds

import fr.selsalin.dostuff.designsystem.organism.BoardPosition
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.SavedBuild

/**
 * Pure mapping from a [SavedBuild] to board content — lists of [BoardPosition].
 *
 * The caller has already resolved the build and the raw slot / item icon bytes.
 */
object BuildsLabels {

    /**
     * The two side columns of the board. Each entry pairs a slot with the index inside that
     * slot — the two rings sit in separate columns. Display order is fixed.
     */
    private val LEFT_COLUMN = listOf(
        EquipmentSlot.AMULET to 0,
        EquipmentSlot.SHIELD to 0,
        EquipmentSlot.RING to 0,
        EquipmentSlot.BELT to 0,
        EquipmentSlot.BOOTS to 0
    )

    /**
     * Uses ring index 1; the left column takes index 0.
     */
    private val RIGHT_COLUMN = listOf(
        EquipmentSlot.HAT to 0,
        EquipmentSlot.WEAPON to 0,
        EquipmentSlot.RING to 1,
        EquipmentSlot.CAPE to 0,
        EquipmentSlot.PET to 0
    )

    /** Human label of each slot. */
    private val SLOT_LABELS = mapOf(
        EquipmentSlot.AMULET to "Amulette",
        EquipmentSlot.WEAPON to "Arme",
        EquipmentSlot.RING to "Anneau",
        EquipmentSlot.BELT to "Ceinture",
        EquipmentSlot.BOOTS to "Bottes",
        EquipmentSlot.HAT to "Coiffe",
        EquipmentSlot.CAPE to "Cape",
        EquipmentSlot.SHIELD to "Bouclier",
        EquipmentSlot.PET to "Familier",
        EquipmentSlot.DOFUS to "Dofus"
    )

    /**
     * Splits [build] into the left column, the right column and the dofus positions. Each position
     * carries the slot render as [BoardPosition.iconBytes] and the equipped item's own render as
     * [BoardPosition.overlayIconBytes] when one is equipped.
     */
    fun toBoard(
        build: SavedBuild,
        slotIcons: Map<EquipmentSlot, ByteArray>,
        itemIcons: Map<Int, ByteArray>,
        itemsById: Map<Int, EquipmentItem>,
        forgeNotes: Map<LoadoutPosition, String>,
        transcendenceNotes: Map<LoadoutPosition, String>
    ): Triple<List<BoardPosition>, List<BoardPosition>, List<BoardPosition>> {
        fun position(slot: EquipmentSlot, index: Int): BoardPosition {
            // A slot absent from itemIds, or an index past its list, yields null and an empty
            // position rather than throwing.
            val itemId = build.itemIds[slot]?.getOrNull(index)
            // The overlay is null when the item id has no entry in itemsById or its icon has no
            // bytes, yet the position still counts as occupied.
            val overlay = itemId?.let { id ->
                itemsById[id]?.let { item -> itemIcons[item.iconId] }
            }
            val at = LoadoutPosition(slot, index)
            // Notes are dropped for empty positions even if the maps hold one. getValue throws for
            // a slot missing from SLOT_LABELS.
            return BoardPosition(
                key = at.key,
                slotIcon = slotIcons[slot],
                itemIcon = overlay,
                label = SLOT_LABELS.getValue(slot),
                forgeNote = itemId?.let { forgeNotes[at] },
                transcendenceNote = itemId?.let { transcendenceNotes[at] },
                isOccupied = itemId != null
            )
        }
        val left = LEFT_COLUMN.map { (slot, index) -> position(slot, index) }
        val right = RIGHT_COLUMN.map { (slot, index) -> position(slot, index) }
        // One position per dofus capacity index, empty ones included, so the row length never
        // depends on how many are equipped.
        val dofus = (0 until EquipmentSlot.DOFUS.capacity).map { index ->
            position(EquipmentSlot.DOFUS, index)
        }
        return Triple(left, right, dofus)
    }
}
