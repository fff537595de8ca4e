package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.organism.DetailStat
import fr.selsalin.dostuff.designsystem.organism.ItemTooltip
import fr.selsalin.dostuff.designsystem.organism.RunePicker
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.PetProgression
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune

/**
 * Shows the rune picker for the item under transcendence edit. A rune is selected by its icon id,
 * and a null selection highlights no rune.
 */
@Composable
private fun RunePane(
    state: StuffUiState,
    editor: TranscendenceEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tiles depend on whether the target is forged, so a forge change rebuilds them even when the
    // naturals and level stay the same.
    val tiles = remember(
        state.transcendenceNaturals,
        editor.item.level,
        state.isTranscendenceTargetForged,
        state.characteristics,
    ) {
        StuffLabels.toRuneTiles(
            naturals = state.transcendenceNaturals,
            level = editor.item.level,
            targetForged = state.isTranscendenceTargetForged,
            characteristics = state.characteristics,
        )
    }
    val itemTooltip = remember(
        editor.item,
        state.transcendenceNaturals,
        state.characteristics,
        state.effectTemplates,
    ) {
        StuffLabels.toItemLines(
            item = editor.item,
            naturals = state.transcendenceNaturals,
            characteristics = state.characteristics,
            effectTemplates = state.effectTemplates,
        )
    }
    // Callbacks are remembered so the picker gets the same lambda instances across recompositions.
    // The clear-forge one also keys on editor, because it captures the slot and index of the
    // edited position.
    RunePicker(
        itemName = editor.item.name,
        typeName = "${editor.item.typeName} · niveau ${editor.item.level}",
        itemIcon = state.itemIcons[editor.item.iconId],
        itemRows = itemTooltip,
        runes = tiles,
        runeIcons = state.itemIcons,
        selectedRune = editor.selected?.iconId,
        onSelectRune = remember(onAction) { { key: Int -> onAction(StuffAction.SelectRune(key)) } },
        onCancel = remember(onAction) { { onAction(StuffAction.CancelTranscendence) } },
        onConfirm = remember(onAction) { { onAction(StuffAction.ConfirmTranscendence) } },
        modifier = modifier,
        // The warning is only shown when the target item already carries a forge.
        note = ("Cet objet porte une forgemagie (exo ou over). Une rune ne se pose que sur "
            + "un objet sans forge : retire-la d'abord, ou garde l'une ou l'autre.").takeIf {
                state.isTranscendenceTargetForged
            },
        clearForgeLabel = "Retirer la forgemagie",
        onClearForge = remember(onAction, editor) {
            { onAction(StuffAction.ClearForge(editor.position.slot, editor.position.index)) }
        },
    )
}

/**
 * Keeps only the stats of the tooltip. Forge, transcendence and pet arguments are left at the
 * builder's defaults.
 */
private fun statsOf(item: EquipmentItem, state: StuffUiState): List<DetailStat> =
    StuffLabels.toTooltip(
        item,
        state.characteristics,
        state.characteristicIcons,
        state.elementIcons,
        state.effectTemplates,
        state.setNames,
    ).stats

/** The item tooltip card. */
@Composable
private fun ItemCard(
    item: EquipmentItem,
    state: StuffUiState,
    forge: ItemForge = ItemForge.None,
    transcendence: TranscendenceRune? = null,
    invalidNote: String? = null,
    petLevel: Int? = null,
    progression: PetProgression? = null,
) {
    // The tooltip is rebuilt when the forge, transcendence, pet level or progression changes, not
    // only when the item does.
    val tooltip = remember(
        item,
        state.characteristics,
        state.effectTemplates,
        state.setNames,
        state.itemIcons,
        forge,
        transcendence,
        petLevel,
        progression,
    ) {
        StuffLabels.toTooltip(
            item = item,
            characteristics = state.characteristics,
            characteristicIcons = state.characteristicIcons,
            elementIcons = state.elementIcons,
            effectTemplates = state.effectTemplates,
            setNames = state.setNames,
            forge = forge,
            transcendence = transcendence,
            itemIcons = state.itemIcons,
            petLifeDuration = petLevel,
            progression = progression,
        )
    }
    // A null invalidNote gives an empty notes list, so no note row is shown.
    ItemTooltip(
        name = tooltip.name,
        typeName = tooltip.typeName,
        level = tooltip.level,
        icon = state.itemIcons[item.iconId],
        damageLines = tooltip.damageLines,
        stats = tooltip.stats,
        forgemagic = tooltip.forgemagic,
        transcendence = tooltip.transcendence,
        notes = listOfNotNull(invalidNote),
        conditions = tooltip.conditions,
        setName = tooltip.setName,
        description = tooltip.description,
    )
}
