package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.SlotType
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PetProgressions
import fr.selsalin.dostuff.domain.model.build.TranscendenceBlock
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * État de la page Stuff :
 *  - [build] : le build courant ;
 *  - [stats] : la fiche calculée, null si absente ;
 *  - [preview] : la fiche d'aperçu, null hors aperçu ;
 *  - [selection] / [candidates] : l'état du sélecteur d'équipements ;
 *  - [itemIcons] / [slotIcons] / [characteristicIcons] : octets des icônes ;
 *  - [figure] / [emblem] / [elementIcons] : les visuels de la page.
 */
@Immutable
data class StuffUiState(
    val availability: EncyclopediaAvailability = EncyclopediaAvailability.Absent,
    val build: BuildDefinition = BuildDefinition(),
    val stats: BuildStats? = null,
    val preview: BuildStats? = null,
    val selection: SlotSelection? = null,
    val searchText: String = "",
    val pickerMode: PickerMode = PickerMode.LIST,
    val filters: PickerFilters = PickerFilters(),
    val slotTypes: List<SlotType> = emptyList(),
    val candidates: List<EquipmentItem> = emptyList(),
    val hoveredItemId: Int? = null,
    val characteristics: List<Characteristic> = emptyList(),
    val itemIcons: Map<Int, ByteArray> = emptyMap(),
    val slotIcons: Map<EquipmentSlot, ByteArray> = emptyMap(),
    val characteristicIcons: Map<Int, ByteArray> = emptyMap(),
    /** Emblèmes de classe par id. */
    val classIcons: Map<Int, ByteArray> = emptyMap(),
    val figure: ByteArray? = null,
    /** Figure animée du personnage, null si absente. */
    val animatedFigure: Figure? = null,
    val emblem: ByteArray? = null,
    val elementIcons: Map<Element, ByteArray> = emptyMap(),
    /** Gabarits d'effets par id. */
    val effectTemplates: Map<Int, EffectTemplate> = emptyMap(),
    /** Noms des panoplies par id. */
    val setNames: Map<Int, String> = emptyMap(),
    /** Panoplies par id. */
    val sets: Map<Int, EquipmentSet> = emptyMap(),
    /**
     * Atelier de forge en cours. Null hors forge. Les valeurs naturelles de l'item
     * viennent du catalogue ([ItemNaturals.of]).
     */
    val forgeEditor: ForgeEditor? = null,
    /** Atelier de transcendance en cours. Null hors transcendance. */
    val transcendenceEditor: TranscendenceEditor? = null,
    /** Progressions de familiers par id d'item. */
    val progressions: PetProgressions = PetProgressions.empty,
    /** Éditeur de niveau du familier équipé, null fermé. */
    val petLevelEditor: PetLevelEditor? = null,
    /** Lecture détaillée d'une panoplie, null fermée. */
    val setEquip: SetEquipEditor? = null,
    // Id de la fiche sauvegardée (null si non sauvegardée) et nom en cours d'édition.
    val savedBuildId: String? = null,
    val savedBuildName: String = "",
    val errorMessage: String? = null,
) : UiState {
    // Only Ready counts, so the default Absent and every other availability state read as not
    // ready.
    val isCatalogueReady: Boolean get() = availability is EncyclopediaAvailability.Ready
    // This is empty when nothing is selected or the selection has no slot.
    val typesOfSelectedSlot: List<SlotType>
        get() = selection?.slot?.let { slot -> slotTypes.filter { it.slot == slot } }.orEmpty()
    // This is empty when no slot is selected, even if the filters hold types for other slots.
    val selectedTypes: Set<String> get() = selection?.slot?.let { filters.typesFor(it) }.orEmpty()

    /** Objet visé par le curseur parmi les candidats, null sinon. */
    val hoveredItem: EquipmentItem? get() = hoveredItemId?.let { id -> candidates.firstOrNull { it.id == id } }

    /** Vrai dès que le build a un id de sauvegarde. */
    val isSaved: Boolean get() = savedBuildId != null

    /** Naturels de l'item de l'atelier de forge ouvert — vue dérivée, vide hors forge. */
    val forgeNaturals: Map<Int, Int>
        get() = forgeEditor?.let { ItemNaturals.of(it.item, effectTemplates) }.orEmpty()

    /** Naturels de l'item visé par l'atelier de transcendance — vue dérivée, vide hors atelier. */
    val transcendenceNaturals: Map<Int, Int>
        get() = transcendenceEditor?.let { ItemNaturals.of(it.item, effectTemplates) }.orEmpty()

    /** Vrai si l'item visé par la transcendance est forgé. */
    val isTranscendenceTargetForged: Boolean
        get() = transcendenceEditor?.let { !build.forgeAt(it.position).isEmpty } ?: false

    /** Libellé de niveau du familier équipé, pour le chip d'emplacement — rien si le
     *  familier n'a pas de progression. */
    val petLevelLabels: Map<LoadoutPosition, String>
        get() = build.loadout.positionsOf(EquipmentSlot.PET).firstOrNull()
            ?.takeIf { progressions[it.id] != null }
            ?.let { mapOf(LoadoutPosition(EquipmentSlot.PET, 0) to StuffLabels.petLevelLabel(it)) }
            .orEmpty()

    /**
     * État du curseur de [rune] pour la cible visée — null hors atelier de transcendance.
     * Un naturel absent compte pour 0.
     */
    fun transcendenceBlockOf(rune: TranscendenceRune): TranscendenceBlock? =
        transcendenceEditor?.let {
            // transcendenceNaturals and isTranscendenceTargetForged are getters, so each call
            // rebuilds the naturals and looks up the forge again.
            TranscendenceRunes.blockOn(
                rune,
                transcendenceNaturals[rune.characteristicId] ?: 0,
                it.item.level,
                isTranscendenceTargetForged,
            )
        }

    /** Motifs d'invalidité par position — règles d'équipement et conditions, une par ligne. */
    val invalidNotes: Map<LoadoutPosition, String>
        get() {
            val equipment = StuffLabels.equipmentRuleNotes(build.loadout)
            // Condition notes need the computed sheet, so while stats is null only the equipment
            // rule notes appear.
            val conditions = stats?.let { sheet ->
                val setPieces = build.loadout.equipped.mapNotNull { it.setId }
                    .groupingBy { it }
                    .eachCount()
                // setPieces counts equipped pieces per set id, skipping items with no set; three
                // pieces of set 7 and one of set 9 give {7: 3, 9: 1}. A position whose
                // conditionNote is null is left out.
                build.loadout.occupied.mapNotNull { (position, item) ->
                    StuffLabels.conditionNote(item.condition, sheet.values, characteristics, setPieces)
                        ?.let { position to it }
                }.toMap()
            }.orEmpty()
            // A position with both kinds of note gets the equipment note first, then the condition
            // note, joined by a newline; a position with only one gets that note alone.
            val positions = equipment.keys + conditions.keys
            return positions.associateWith { position ->
                listOfNotNull(equipment[position], conditions[position]).joinToString("\n")
            }
        }

    /** Notes des forges — au plus une par item forgé. */
    val forgeNotes: Map<LoadoutPosition, String>
        get() = build.loadout.occupied.mapNotNull { (position, item) ->
            val forge = build.forgeAt(position)
            // Unforged positions are skipped before the naturals are built, so ItemNaturals.of
            // runs only for forged items.
            if (forge.isEmpty) return@mapNotNull null
            // If forgeNote returns null, that position is dropped, so a forged item may still have
            // no note.
            StuffLabels.forgeNote(forge, ItemNaturals.of(item, effectTemplates), characteristics)
                ?.let { position to it }
        }.toMap()

    /** Notes des transcendances posées — une par position transcendée. */
    val transcendenceNotes: Map<LoadoutPosition, String>
        get() = build.transcendences.mapValues {
            // Every entry in build.transcendences gets a note under the same position, with no
            // check against the occupied positions.
            StuffLabels.transcendenceNote(it.value, characteristics)
        }

    /** Vrai quand un équipement attend le choix de sa position. */
    val isChoosingPosition: Boolean get() = selection?.pendingItem != null
}
