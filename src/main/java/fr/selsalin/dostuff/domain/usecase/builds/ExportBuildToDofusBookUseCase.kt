package fr.selsalin.dostuff.domain.usecase.builds

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.DofusBookExport
import fr.selsalin.dostuff.domain.model.build.DofusBookLink
import fr.selsalin.dostuff.domain.model.build.DofusBookOmission
import fr.selsalin.dostuff.domain.model.build.DofusBookPayload
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic

/**
 * Reprend un [BuildDefinition] du constructeur de Dos Stuff pour le rendre lisible par DofusBook en un lien.
 * Ce que DofusBook ne sait pas reprendre est signalé plutôt que jeté en silence : le résultat en
 * donne la liste à côté du lien.
 *
 * **Ce qui est reporté.** Les objets sont rangés par groupe DofusBook, dans la limite de la
 * capacité du groupe. Le nom et la classe ne partent pas ([DofusBookOmission.CLASS_AND_NAME]),
 * pas plus que les montures ni le niveau du familier.
 *
 * **Les jets naturels.** DofusBook ne reçoit que des totaux. Pour chaque jet forgé d'un objet, seul
 * l'écart à son jet naturel (cf. [ItemNaturals]) est ajouté aux totaux.
 */
class ExportBuildToDofusBookUseCase {

    /**
     * @param templates les effets connus, pour retrouver les jets naturels d'un objet. Vide par défaut.
     */
    operator fun invoke(
        build: BuildDefinition,
        templates: Map<Int, EffectTemplate> = emptyMap(),
    ): DofusBookExport {
        // A set, so each reason is reported once however many items trigger it; CLASS_AND_NAME is
        // always reported.
        val omissions = mutableSetOf(DofusBookOmission.CLASS_AND_NAME)

        // Indexed by DofusBook statistic position, one slot per STATISTICS entry, and summed
        // across all items.
        val forge = IntArray(DofusBookLink.STATISTICS.size)
        var flags = 0

        // Une statistique sans position chez DofusBook est signalée plutôt qu'ajoutée.
        fun add(characteristicId: Int, delta: Int) {
            // A zero gap means the forge equals the natural roll, so it adds nothing and raises no
            // UNKNOWN_STATISTIC.
            if (delta == 0) return
            val position = DofusBookLink.positionOf(characteristicId)
            if (position == null) omissions += DofusBookOmission.UNKNOWN_STATISTIC
            else forge[position] += delta
        }

        // Une valeur positive portée par un drapeau DofusBook passe par son bit ; le reste est
        // ajouté aux totaux.
        fun exotic(characteristicId: Int, value: Int) {
            val bit = DofusBookLink.FLAG_BITS[characteristicId]
            // A zero or negative value, or an id with no bit, goes to the totals instead.
            if (bit != null && value > 0) flags = flags or bit
            else add(characteristicId, value)
        }

        val groups = DofusBookLink.GROUPS.associateWith { mutableListOf<Int>() }

        for ((position, item) in build.loadout.occupied) {
            // Slots without a DofusBook group are skipped whole, so their forge and transcendence
            // never reach the totals.
            val group = GROUP_OF[position.slot] ?: continue

            // Les montures ne sont pas reprises.
            if (position.slot == EquipmentSlot.PET && item.typeName in MOUNT_TYPES) {
                omissions += DofusBookOmission.MOUNT
                continue
            }
            // Le niveau du familier n'est pas transmis.
            if (position.slot == EquipmentSlot.PET && build.petLevel != null) omissions += DofusBookOmission.PET_LEVEL

            // On garde les premiers objets posés, dans la limite de la capacité du groupe.
            val ids = groups.getValue(group)
            // A group without a capacity holds one item. Items past capacity are dropped from the
            // link, but their forge below still counts.
            if (ids.size < (DofusBookLink.GROUP_CAPACITY[group] ?: 1)) ids += item.id

            // La forge par objet n'a pas d'équivalent chez DofusBook : elle est versée dans les totaux.
            val forged = build.forgeAt(position)
            if (!forged.isEmpty) omissions += DofusBookOmission.PER_ITEM_FORGE
            val naturals = ItemNaturals.of(item, templates)

            // Seul l'écart au jet naturel de l'objet est ajouté aux totaux.
            for ((characteristicId, forgedAmount) in forged.rolls)
                // With a forged roll of 80 and a natural roll of 60, 20 is added. An unknown
                // natural roll counts as 0, so the whole amount is added.
                add(characteristicId, forgedAmount - (naturals[characteristicId] ?: 0))
            for ((characteristicId, amount) in forged.exotics)
                exotic(characteristicId, amount)

            // Les runes de transcendance sont ajoutées aux totaux et signalées.
            build.transcendenceAt(position)?.let {
                omissions += DofusBookOmission.RUNES
                add(it.characteristicId, it.grant)
            }
        }

        // La forgemagie propre au build est traitée comme les exotiques des objets.
        for ((characteristicId, amount) in build.forgemagic)
            exotic(characteristicId, amount)

        // Total par statistique : socle du niveau, parchemins des caractéristiques primaires et forge.
        val naked = DofusBookLink.nakedTotals(build.level)
        // Only the first PRIMARY_ORDER.size positions get scrolls. For example, a base of 0, a
        // scroll of 100 and a forge of 20 give 120.
        val totals = DofusBookLink.STATISTICS.indices.map { i ->
            val scroll = PRIMARY_ORDER.getOrNull(i)?.let { build.scrollOf(it) } ?: 0
            (naked[i] ?: 0) + scroll + forge[i]
        }

        val payload = DofusBookPayload(
            level = build.level,
            totals = totals,
            points = PRIMARY_ORDER.map(build::allocationOf),
            flags = flags,
            groups = DofusBookLink.GROUPS.map(groups::getValue),
        )

        // Les omissions sont triées dans l'ordre de l'énumération.
        return DofusBookExport(
            url = DofusBookLink.url(payload),
            omissions = omissions.sortedBy { it.ordinal },
        )
    }

    private companion object {

        // Groupe DofusBook de chaque emplacement.
        val GROUP_OF = mapOf(
            EquipmentSlot.CAPE to "ca", EquipmentSlot.HAT to "ch", EquipmentSlot.BELT to "ce",
            EquipmentSlot.BOOTS to "bo", EquipmentSlot.AMULET to "am", EquipmentSlot.RING to "an",
            EquipmentSlot.DOFUS to "do", EquipmentSlot.SHIELD to "br",
            EquipmentSlot.WEAPON to "ar", EquipmentSlot.PET to "fa",
        )

        // Ordre des caractéristiques primaires en tête des totaux DofusBook.
        val PRIMARY_ORDER = listOf(
            PrimaryCharacteristic.VITALITY, PrimaryCharacteristic.WISDOM,
            PrimaryCharacteristic.STRENGTH, PrimaryCharacteristic.INTELLIGENCE,
            PrimaryCharacteristic.CHANCE, PrimaryCharacteristic.AGILITY,
        )

        // Types d'objets du familier qui sont des montures.
        val MOUNT_TYPES = setOf("Dragodinde", "Muldo", "Volkorne", "Montilier")
    }
}
