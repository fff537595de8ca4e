/*
 * Builds the stuff-builder screen in Compose from one StuffUiState and sends each user gesture
 * back as a StuffAction through a single onAction callback. StuffContent stacks an optional error
 * banner above a BuilderLayout whose slots are filled by the sheet, board, picker, combat and menu
 * panes. The board pane draws the equipment grid and stacks any open editor (forge, rune, pet
 * level, set) over a scrim on the same bounds. The picker pane lists candidates for the selected
 * slot. Board callbacks carry string position keys, which the small helpers parse with
 * LoadoutPosition.parse before they build an action, and a key that does not parse produces no
 * action. Display data is derived by StuffLabels, and most of it is cached with remember, keyed on
 * the state fields that feed it.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextField
import fr.selsalin.dostuff.designsystem.foundation.pointerBarrier
import fr.selsalin.dostuff.designsystem.molecule.CharacterFigure
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.IconToggleButton
import fr.selsalin.dostuff.designsystem.molecule.PrimaryEditor
import fr.selsalin.dostuff.designsystem.molecule.PrimaryEditorHeader
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.molecule.filterGroupContentHeight
import fr.selsalin.dostuff.designsystem.organism.CharacterPanel
import fr.selsalin.dostuff.designsystem.organism.CharacteristicSheet
import fr.selsalin.dostuff.designsystem.organism.ClassOption
import fr.selsalin.dostuff.designsystem.organism.DetailStat
import fr.selsalin.dostuff.designsystem.organism.ForgeWindow
import fr.selsalin.dostuff.designsystem.organism.ForgemagicPanel
import fr.selsalin.dostuff.designsystem.organism.ItemPickerGrid
import fr.selsalin.dostuff.designsystem.organism.ItemPickerPanel
import fr.selsalin.dostuff.designsystem.organism.ItemTooltip
import fr.selsalin.dostuff.designsystem.organism.LevelDialog
import fr.selsalin.dostuff.designsystem.organism.OccupiedPosition
import fr.selsalin.dostuff.designsystem.organism.PickerEntry
import fr.selsalin.dostuff.designsystem.organism.PickerFilterBar
import fr.selsalin.dostuff.designsystem.organism.PortraitPlaceholder
import fr.selsalin.dostuff.designsystem.organism.PositionChoiceDialog
import fr.selsalin.dostuff.designsystem.organism.RunePicker
import fr.selsalin.dostuff.designsystem.organism.SetEquipDialog
import fr.selsalin.dostuff.designsystem.organism.SetPanel
import fr.selsalin.dostuff.designsystem.organism.SlotBoard
import fr.selsalin.dostuff.designsystem.template.BuilderLayout
import fr.selsalin.dostuff.designsystem.template.TopBar
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PetProgression
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.presentation.figure.AnimatedFigure
import java.util.Locale

// Draws the stuff screen: a column holding an optional error message and the builder layout.
@Composable
fun StuffContent(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        // The banner exists only while errorMessage is non-null. Its close button sends
        // DismissError; this composable never clears the message itself.
        state.errorMessage?.let { message ->
            StatusMessage(
                text = message,
                modifier = Modifier.padding(horizontal = panePadding, vertical = AppTheme.spacing.small),
                tone = StatusTone.Error,
                action = { StuffDismissButton(onAction) },
            )
        }

        // The builder takes all height left under the message through a Column weight; the picker
        // shows only while a selection exists and no position is being chosen.
        BuilderLayout(
            sheet = { StuffSheetContent(state, onAction) },
            board = { StuffBoardContent(state, onAction) },
            picker = { StuffPickerContent(state, onAction) },
            isPicking = state.selection != null && !state.isChoosingPosition,
            modifier = Modifier.weight(1f),
            combat = { StuffCombatContent(state) },
            menu = { StuffBoardMenuContent(state, onAction) },
        )
    }
}

/**
 * Le panneau feuille : la barre du haut, les caracs primaires (+ Tout parchoter), les forgemagies éditables
 * et la feuille calculée. N'affiche rien tant que les stats ne sont pas calculées.
 */
@Composable
private fun SheetPane(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This returns before emitting anything while stats is null, so the pane takes no space and
    // every block below can read stats without null checks.
    val stats = state.stats ?: return
    Column(modifier = modifier.fillMaxWidth()) {
        // The top bar holds the level, class and gender controls, which come from
        // SheetCharacterPanel, above the points banner.
        TopBar {
            SheetCharacterPanel(state, onAction)
        }
        AppDivider()
        Column(
            modifier = Modifier.padding(horizontal = panePadding, vertical = AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // Bandeau points + « Tout parchoter »
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The colour is the only budget signal here: danger while isOverBudget is true,
                // accent otherwise. The number is printed as given, whatever its sign.
                AppText(
                    text = "${stats.pointsRemaining} points restants",
                    style = AppTheme.typography.titleSmall,
                    color = if (stats.isOverBudget) AppTheme.colors.danger else AppTheme.colors.accent,
                )
                // An empty weighted Box takes all spare width, which pushes the parchment button
                // to the right edge of the row.
                Box(Modifier.weight(1f))
                // This only emits ScrollEverything. How the scrolls get filled is decided by
                // whoever handles the action.
                AppSecondaryButton(
                    text = "Tout parchoter",
                    onClick = { onAction(StuffAction.ScrollEverything) },
                )
            }
            // The header sits above one editor row per PrimaryCharacteristic entry, shown in enum
            // declaration order, so a new entry gets a row with no change here.
            PrimaryEditorHeader()
            // For each characteristic the icon is looked up by its characteristicId, and a missing
            // key passes a null icon. maximumAllocation comes from the build so the editor can cap
            // how many points are affordable.
            PrimaryCharacteristic.entries.forEach { primary ->
                val breakdown = stats.breakdownOf(primary)
                // The next-unit cost depends on the points already allocated to this
                // characteristic, so it updates after each change. The scroll maximum is 100 for
                // every characteristic.
                PrimaryEditor(
                    label = StuffLabels.labelOf(primary, state.characteristics),
                    icon = state.characteristicIcons[primary.characteristicId],
                    scrolled = breakdown.scrolled,
                    allocated = breakdown.allocated,
                    maximumScroll = 100,
                    maximumAllocation = state.build.maximumAffordable(primary),
                    nextPointCost = primary.pointsForNextUnit(breakdown.allocated),
                    onScrollChange = { scrollChanged(onAction, primary, it) },
                    onAllocationChange = { allocationChanged(onAction, primary, it) },
                )
            }
        }

        // This divider separates the editable characteristics from the forgemagic block and the
        // computed sheet below.
        AppDivider()

        Column(Modifier.padding(horizontal = panePadding, vertical = AppTheme.spacing.medium)) {
            // The entries are rebuilt only when the characteristics or the build's forgemagic
            // change. Each edit goes out as SetForgemagic with the characteristic id and the new
            // value.
            ForgemagicPanel(
                entries =
                    remember(state.characteristics, state.build.forgemagic) {
                        StuffLabels.toForgemagicEntries(
                            state.characteristics,
                            state.build.forgemagic,
                        )
                    },
                onChange = { id, value -> forgemagicChanged(onAction, id, value) },
            )
        }
        // This is not cached: toSheet runs on every recomposition with the current preview. No
        // category list is passed here, unlike CombatPane, which passes COMBAT_CATEGORIES.
        CharacteristicSheet(
            sheet = StuffLabels.toSheet(stats, state.preview, state.characteristics),
            characteristicIcons = state.characteristicIcons,
            horizontalPadding = panePadding,
        )
    }
}

/**
 * L'échiquier de l'équipement ; les éditeurs ouverts s'affichent par-dessus, derrière un voile.
 */
@Composable
private fun BoardPane(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A local alias for the StuffLabels object.
    val labels = StuffLabels
    // toBoard's result is destructured into exactly three parts, which become SlotBoard's left
    // column, right column and bottom row. selectedSlot is set whenever any selection exists,
    // while targetedSlot needs a pending item too.
    val (left, right, bottom) = labels.toBoard(
        positionsOf = { slot -> slotPositions(state, slot) },
        slotIcons = state.slotIcons,
        itemIcons = state.itemIcons,
        selectedSlot = state.selection?.slot,
        // N'est renseigné que si un objet attend d'être placé.
        targetedSlot = state.selection?.let { selection ->
            selection.slot.takeIf { selection.pendingItem != null }
        },
        forgeNotes = state.forgeNotes,
        transcendenceNotes = state.transcendenceNotes,
        invalidNotes = state.invalidNotes,
        levelLabels = state.petLevelLabels,
    )
    // The overlays further down use matchParentSize, so each scrim covers exactly this Box, which
    // is the board area and not the whole screen.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This row shows only while a position is being chosen. Its cancel button sends
            // CancelSelection, the same action the picker's close button sends.
            if (state.isChoosingPosition) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppText(
                        text = "Choisis l'emplacement à remplacer.",
                        style = AppTheme.typography.bodySmall,
                        color = AppTheme.colors.warning,
                    )
                    AppSecondaryButton(
                        text = "Annuler",
                        onClick = { onAction(StuffAction.CancelSelection) },
                        leadingIcon = AppIcons.close,
                    )
                }
            }
            // Every position callback gets the string key of the clicked position and hands it to
            // a helper. setIdAt and positionTooltip read the current state to answer for that key.
            SlotBoard(
                leftColumn = left,
                rightColumn = right,
                bottomRow = bottom,
                onPositionClick = { slotKey -> positionPicked(state, onAction, slotKey) },
                portrait = { boardFigureContent(state) },
                onPositionRemove = { slotKey -> boardUnequipKey(onAction, slotKey) },
                onPositionForge = { slotKey -> boardOpenForge(onAction, slotKey) },
                onPositionTranscend = { slotKey -> boardOpenTranscendence(onAction, slotKey) },
                onPositionUntranscend = { slotKey -> boardRemoveTranscendence(onAction, slotKey) },
                onPositionLevel = { slotKey -> boardOpenPetLevel(onAction, slotKey) },
                setIdAt = { slotKey -> boardSetIdForKey(state, slotKey) },
                onPositionSet = { setId -> boardOpenSetEquip(onAction, setId) },
                positionTooltip = { slotKey -> boardItemSlot(state, slotKey) },
            )
            // The "click a slot" hint needs both no selection and a ready catalogue. While the
            // catalogue is missing, the block below replaces it.
            if (state.selection == null && state.isCatalogueReady) {
                AppText(
                    text = "Clique un emplacement pour le remplir.",
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                )
            }
            // Without the encyclopedia, the screen offers the Synchronize action in place of the
            // hint.
            if (!state.isCatalogueReady) {
                // Sans encyclopédie aucune case ne peut se remplir ; l'état vide le dit et mène à l'action.
                AppText(
                    text = "L'encyclopédie n'a pas encore été remplie ; sans elle il n'y a rien à équiper.",
                    style = AppTheme.typography.bodySmall,
                    color = AppTheme.colors.contentMuted,
                )
                AppButton(
                    text = "Remplir l'encyclopédie",
                    onClick = { onAction(StuffAction.Synchronize) },
                )
            }
            // The set summaries are recomputed only when one of the listed keys changes. Between
            // such changes the cached list is reused.
            val setSummaries = remember(
                state.build, state.sets, state.itemIcons, state.effectTemplates,
            ) {
                StuffLabels.toSetSummaries(
                    build = state.build,
                    sets = state.sets,
                    icons = state.itemIcons,
                    characteristics = state.characteristics,
                    characteristicIcons = state.characteristicIcons,
                    elementIcons = state.elementIcons,
                    templates = state.effectTemplates,
                )
            }
            // The set panel sits at the bottom of the board column, under the slot grid and the
            // hints.
            SetPanel(summaries = setSummaries)
        }
        // Each open editor adds a scrim with pointerBarrier, then its pane centred in the Box.
        // Later children of a Box draw on top, so if several editors were non-null at once, the
        // set dialog would be the topmost.
        state.forgeEditor?.let { editor ->
            Box(
                Modifier
                    .matchParentSize()
                    .background(AppTheme.colors.scrim)
                    .pointerBarrier(),
            )
            ForgePane(state, editor, onAction, Modifier.align(Alignment.Center))
        }
        state.transcendenceEditor?.let { editor ->
            Box(
                Modifier
                    .matchParentSize()
                    .background(AppTheme.colors.scrim)
                    .pointerBarrier(),
            )
            RunePane(state, editor, onAction, Modifier.align(Alignment.Center))
        }
        state.petLevelEditor?.let { editor ->
            Box(
                Modifier
                    .matchParentSize()
                    .background(AppTheme.colors.scrim)
                    .pointerBarrier(),
            )
            LevelPane(state, editor, onAction, Modifier.align(Alignment.Center))
        }
        state.setEquip?.let { editor ->
            // Le voile bloque les interactions avec le reste de la page ; un tap dessus ne referme aucun panneau.
            Box(
                Modifier
                    .matchParentSize()
                    .background(AppTheme.colors.scrim)
                    .pointerBarrier(),
            )
            SetPane(state, editor, onAction, Modifier.align(Alignment.Center))
        }
    }
}

// Shows either the position-choice dialog for an item being placed or the set-equip dialog for the editor.
@Composable
private fun SetPane(
    state: StuffUiState,
    editor: SetEquipEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These are the ids of every equipped item, recomputed only when the build changes. They are
    // passed to toSetPieces so it can tell which set pieces are already worn.
    val worn = remember(state.build) {
        state.build.loadout.equipped.map { it.id }.toSet()
    }
    // The value is read into a local so the null check smart-casts it for the dialog arguments.
    val asking = editor.asking
    // A pending question takes priority. The early return below makes sure the position dialog and
    // the set dialog never show together.
    if (asking != null) {
        // An item of the set needs a position: list the occupied positions of its slot.
        PositionChoiceDialog(
            asking.name,
            state.itemIcons[asking.iconId],
            asking.typeName.lowercase(Locale.ROOT),
            (editor.draft ?: state.build).loadout.positionsOf(asking.slot).mapIndexedNotNull { index, item ->
                item?.let {
                    // Positions come from the draft when there is one, otherwise from the build.
                    // mapIndexedNotNull skips empty positions but keeps each one's real index. For
                    // example, positions [A, empty, B] give choices with indexes 0 and 2, and
                    // picking B sends ChooseSetPosition(2). A choice is marked chosen when its
                    // index equals editor.chosenPosition.
                    OccupiedPosition(
                        index,
                        it.name,
                        state.itemIcons[it.iconId],
                        index == editor.chosenPosition,
                    )
                }
            },
            remember(onAction) { { index: Int -> onAction(StuffAction.ChooseSetPosition(index)) } },
            remember(onAction) { { onAction(StuffAction.CancelSetEquip) } },
            remember(onAction) { { onAction(StuffAction.ConfirmSetPosition) } },
            modifier,
        )
        // The return stops the set dialog from being composed underneath the position question.
        return
    }
    // The subtitle shows the set size and level. The header icon is that of the first item, or
    // null when the editor has no items. The three callbacks are remembered on onAction, so their
    // identities stay stable across recompositions.
    SetEquipDialog(
        editor.set.name,
        "${editor.set.size} pièces · niveau ${editor.set.level}",
        editor.items.firstOrNull()?.let { state.itemIcons[it.iconId] },
        StuffLabels.toSetPieces(editor, state.itemIcons, worn),
        StuffLabels.setEquipWarning(state.build, editor, state.sets),
        remember(onAction) { { index: Int -> onAction(StuffAction.ToggleSetPiece(index)) } },
        remember(onAction) { { onAction(StuffAction.CancelSetEquip) } },
        remember(onAction) { { onAction(StuffAction.ConfirmSetEquip) } },
        modifier,
    )
}

/**
 * Shows the forge window for editor.item using the editor's draft forge rather than the build's.
 * The rows follow the item's own effect order: each effect is resolved to a characteristic through
 * ItemNaturals.characteristicOf, and effects with none are dropped. The weight is computed from
 * the draft and the natural values and shown against a fixed budget of 10100. Value edits, exotic
 * additions and exotic removals go out as separate actions, and nothing reaches the build until
 * ConfirmForge is handled.
 */
@Composable
private fun ForgePane(
    state: StuffUiState,
    editor: ForgeEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val naturals = state.forgeNaturals

    // Caractéristiques des effets d'origine de l'objet, dans leur ordre.
    val order = remember(editor.item, state.effectTemplates) {
        editor.item.effects.mapNotNull { ItemNaturals.characteristicOf(it, state.effectTemplates) }
    }
    ForgeWindow(
        itemName = editor.item.name,
        itemSubtitle = "${editor.item.typeName} · niveau ${editor.item.level}",
        itemIcon = state.itemIcons[editor.item.iconId],
        rows = StuffLabels.toForgeRows(editor.draft, naturals, state.characteristics, order),
        weight = editor.draft.weight(naturals),
        budget = 10100,
        addable = StuffLabels.toForgeAddable(editor.draft, naturals, state.characteristics),
        icons = state.characteristicIcons,
        onValueChange = { id, value -> forgePaneSetValue(onAction, id, value) },
        onAddExotic = { forgePaneAddExotic(onAction, it) },
        onRemoveExotic = { forgePaneRemoveExotic(onAction, it) },
        onCancel = { onAction(StuffAction.CancelForge) },
        onConfirm = { onAction(StuffAction.ConfirmForge) },
        modifier = modifier,
    )
}

/**
 * Shows the pet level dialog for editor.item, but only if state.progressions has an evolution
 * table for the item's id. Without one the dialog is simply absent. The rows are cached on the
 * whole editor, so a change to the draft level rebuilds them, and the slider range is the
 * progression's own levels. Moving the slider sends SetPetLevelDraft, and the level is committed
 * only through ConfirmPetLevel.
 */
@Composable
private fun LevelPane(
    state: StuffUiState,
    editor: PetLevelEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sans table d'évolution pour cet objet, rien n'est affiché.
    val progression = state.progressions[editor.item.id] ?: return
    val lines = remember(editor, progression, state.characteristics, state.effectTemplates) {
        StuffLabels.toLevelRows(editor.item, editor.level, progression, state.characteristics, state.effectTemplates)
    }
    LevelDialog(
        itemName = editor.item.name,
        itemSubtitle = StuffLabels.petLevelSubtitle(editor.item, progression),
        itemIcon = state.itemIcons[editor.item.iconId],
        level = editor.level,
        range = progression.levels,
        marks = StuffLabels.petLevelMarks(progression),
        rows = lines,
        onLevelChange = { levelPaneSetDraft(onAction, it) },
        onCancel = { onAction(StuffAction.CancelPetLevel) },
        onConfirm = { onAction(StuffAction.ConfirmPetLevel) },
        note = "Valeurs lues dans les données du jeu : chaque niveau ajoute ce que la " +
            "table d'évolution de cet objet indique, arrondi à l'entier inférieur.",
        modifier = modifier,
    )
}

/**
 * Shows the rune picker for the item being transcended. The tiles depend on the item level and on
 * whether the target already carries a forge, and the tooltip lines depend on the item and its
 * natural values; each is cached on exactly those inputs. A selection is reported by icon id and
 * mapped back to a rune by runePaneSelect. When the target is forged, a notice and a button appear
 * that send ClearForge for the editor's slot and index.
 */
@Composable
private fun RunePane(
    state: StuffUiState,
    editor: TranscendenceEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tiles = remember(
        state.transcendenceNaturals,
        editor.item.level,
        state.isTranscendenceTargetForged,
        state.characteristics,
    ) {
        StuffLabels.toRuneTiles(
            naturals = state.transcendenceNaturals,
            itemLevel = editor.item.level,
            isForged = state.isTranscendenceTargetForged,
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
            templates = state.effectTemplates,
        )
    }
    RunePicker(
        itemName = editor.item.name,
        itemSubtitle = "${editor.item.typeName} · niveau ${editor.item.level}",
        itemIcon = state.itemIcons[editor.item.iconId],
        lines = itemTooltip,
        tiles = tiles,
        icons = state.itemIcons,
        selectedKey = editor.selected?.iconId,
        onSelect = remember(onAction) { { key: Int? -> runePaneSelect(onAction, key) } },
        onCancel = remember(onAction) { { onAction(StuffAction.CancelTranscendence) } },
        onConfirm = remember(onAction) { { onAction(StuffAction.ConfirmTranscendence) } },
        modifier = modifier,
        // The warning is only shown when the target item already carries a forge.
        notice = ("Cet objet porte une forgemagie (exo ou over). Une rune ne se pose que sur "
            + "un objet sans forge : retire-la d'abord, ou garde l'une ou l'autre.").takeIf {
                // takeIf turns the notice into null when the target is not forged. noticeAction is
                // still passed either way.
                state.isTranscendenceTargetForged
            },
        noticeAction = "Retirer la forgemagie",
        onNoticeAction = remember(onAction, editor) {
            { onAction(StuffAction.ClearForge(editor.position.slot, editor.position.index)) }
        },
    )
}

/**
 * Builds a full tooltip with only the default forge, transcendence and pet arguments, then keeps
 * only its stats list. cachedStatsFor calls it once per candidate id.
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
    forge: ItemForge = ItemForge.none,
    transcendence: TranscendenceRune? = null,
    invalidNote: String? = null,
    petLevel: Int? = null,
    progression: PetProgression? = null,
) {
    // The tooltip is rebuilt whenever any input changes, including forge, transcendence, pet level
    // and progression. Board tooltips for the same item therefore update after a forge or rune
    // edit.
    val tooltip = remember(
        item,
        state.characteristics,
        state.characteristicIcons,
        state.elementIcons,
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
            templates = state.effectTemplates,
            setNames = state.setNames,
            forge = forge,
            transcendence = transcendence,
            runeIcons = state.itemIcons,
            petLevel = petLevel,
            progression = progression,
        )
    }
    // listOfNotNull gives either no notes or the single invalid note.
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

@Composable
private fun BoardMenu(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    // Le nom édité est local ; on se resynchronise quand un autre stuff est chargé.
    var name by remember(state.savedBuildId) { mutableStateOf(state.savedBuildName) }

    // The text field takes all the width the buttons leave. Its edits change only the local name
    // until the save button is pressed.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.weight(1f),
            label = "Nom du stuff",
        )
        // Saving sends the locally edited name, not state.savedBuildName. The label and icon
        // switch between update and add according to isSaved.
        AppButton(
            text = if (state.isSaved) "Enregistrer" else "Ajouter",
            onClick = { onAction(StuffAction.SaveBuild(name)) },
            leadingIcon = if (state.isSaved) AppIcons.check else AppIcons.add,
        )
        AppSecondaryButton(
            text = "Vider",
            onClick = { onAction(StuffAction.ClearEquipment) },
            leadingIcon = AppIcons.close,
        )
        AppSecondaryButton(
            text = "Réinitialiser",
            onClick = { onAction(StuffAction.ResetBuild) },
            leadingIcon = AppIcons.refresh,
        )
        // Delete is offered only for a build that has already been saved.
        if (state.isSaved) {
            AppSecondaryButton(
                text = "Supprimer",
                onClick = { onAction(StuffAction.DeleteBuild) },
                leadingIcon = AppIcons.delete,
            )
        }
    }
}

// The picker pane: the search and filter bar, the item grid or list for the current slot,
// and the card for the hovered item.
@Composable
private fun PickerPane(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without a selection there is nothing to pick for, so the pane renders nothing.
    val selection = state.selection ?: return
    // The threshold filter groups are rebuilt only when the characteristics, icons, thresholds or
    // effect templates change.
    val groups = remember(state.characteristics, state.characteristicIcons, state.filters.thresholds, state.effectTemplates) {
        StuffLabels.toThresholdGroups(
            characteristics = state.characteristics,
            icons = state.characteristicIcons,
            thresholds = state.filters.thresholds,
            templates = state.effectTemplates,
        )
    }
    // With Unit as its key, the pointer handler is installed once and not restarted when the state
    // changes.
    Column(modifier = modifier.pointerInput(Unit, PickerPanePointerHandler)) {
        // The level bounds are null when no level filter is set, and they are read as the first
        // and last values of the range. The selected slot is passed as autofocusToken together
        // with autofocusSearch set to true.
        PickerFilterBar(
            searchText = state.searchText,
            types = StuffLabels.toTypeOptions(state.typesOfSelectedSlot.map { it.name }, state.itemIcons),
            selectedTypes = state.selectedTypes,
            minLevel = state.filters.levels?.first,
            maxLevel = state.filters.levels?.last,
            thresholdGroups = groups,
            onSearchChange = { pickerPaneSearch(onAction, it) },
            onToggleType = { name -> pickerPaneToggleType(onAction, name) },
            onLevelChange = { min, max -> levelFilterAction(onAction, min, max) },
            // A threshold change always names its characteristic.
            onThresholdChange = { id, min -> id?.let { thresholdAction(onAction, it, min) } },
            onClear = { onAction(StuffAction.ClearFilters) },
            onClose = { onAction(StuffAction.CancelSelection) },
            modifier = Modifier.padding(horizontal = panePadding, vertical = AppTheme.spacing.small),
            modeSwitch = { PickerFiltersCard(state, onAction) },
            autofocusSearch = true,
            autofocusToken = selection.slot,
        )
        AppDivider()
        // The list area takes all height under the filter bar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Stats cache, reset whenever the candidates or the data used to resolve stats change.
            val itemsById = remember(state.candidates, state.characteristics, state.effectTemplates) {
                // The cache is an empty map, created again whenever the candidates,
                // characteristics or templates change. cachedStatsFor fills it lazily, one entry
                // per id.
                LinkedHashMap<Int, List<DetailStat>>()
            }
            // The entries are rebuilt on every recomposition and keep the order of
            // state.candidates.
            val pickerEntries = state.candidates.map {
                PickerEntry(id = it.id, iconId = it.iconId, name = it.name, level = it.level)
            }
            // A pick equips the candidate. Keying on state rebuilds the lambda whenever the
            // candidates change.
            val onPick = remember(state, onAction) {
                { id: Int -> equipCandidateAction(state, onAction, id) }
            }
            // Grid mode supplies stats through the cache and reports hover through
            // hoverCandidateAction. List mode reports hover through hoverEnteredAction, so the two
            // modes treat an unknown or null id differently.
            if (state.pickerMode == PickerMode.GRID) {
                ItemPickerGrid(
                    items = pickerEntries,
                    itemIcons = state.itemIcons,
                    hoveredId = state.hoveredItemId,
                    statsFor = { id -> cachedStatsFor(itemsById, state, id) },
                    onHover = { id -> hoverCandidateAction(onAction, state, id) },
                    onPick = onPick,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                ItemPickerPanel(
                    items = pickerEntries,
                    itemIcons = state.itemIcons,
                    hoveredId = state.hoveredItemId,
                    onHover = { id -> hoverEnteredAction(state, onAction, id) },
                    onPick = onPick,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // The floating card appears only in list mode. A hovered item kept in state while grid
            // mode is on is ignored here.
            val hovered = state.hoveredItem?.takeIf { state.pickerMode == PickerMode.LIST }
            if (hovered != null) {
                // The card is pinned to the top end of the list area, over the entries.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(AppTheme.spacing.medium)
                        .pointerInput(Unit) {
                            // Swallow every pointer event so the card does not pass clicks to the list below.
                            awaitPointerEventScope {
                                // The loop ends only when the pointerInput coroutine is cancelled,
                                // which happens when this Box leaves composition.
                                while (true) {
                                    // Reading in the Initial pass lets this Box see events before
                                    // its own children do. Consuming marks the changes as consumed
                                    // for any handler that reads them later.
                                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                                    ev.changes.forEach { it.consume() }
                                }
                            }
                        },
                ) {
                    ItemCard(
                        item = hovered,
                        state = state,
                    )
                }
            }
        }
    }
}

// Close button shown in the error status message.
@Composable
private fun RowScope.StuffDismissButton(onAction: (StuffAction) -> Unit) {
    // Declared on RowScope, so it can only be called inside a row scope, such as the status
    // message's action slot.
    AppIconButton(
        icon = AppIcons.close,
        contentDescription = "Fermer",
        onClick = { onAction(StuffAction.DismissError) },
    )
}

/**
 * This wrapper and the four like it give BuilderLayout a fixed composable per slot, and each calls
 * its pane with the default modifier.
 */
@Composable
private fun StuffSheetContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    SheetPane(state = state, onAction = onAction)
}

@Composable
private fun StuffBoardContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    BoardPane(state = state, onAction = onAction)
}

@Composable
private fun StuffPickerContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    PickerPane(state = state, onAction = onAction)
}

@Composable
private fun StuffCombatContent(state: StuffUiState) {
    CombatPane(state = state)
}

/** The combat part of the computed sheet (damage and resistances); nothing until stats exist. */
@Composable
private fun CombatPane(state: StuffUiState, modifier: Modifier = Modifier) {
    // With no computed stats, the combat column stays empty.
    val stats = state.stats ?: return
    // COMBAT_CATEGORIES limits the sheet to its combat categories. The sheet pane uses the same
    // conversion without this argument.
    CharacteristicSheet(
        sheet = StuffLabels.toSheet(stats, state.preview, state.characteristics, StuffLabels.COMBAT_CATEGORIES),
        characteristicIcons = state.characteristicIcons,
        modifier = modifier,
        horizontalPadding = panePadding,
    )
}

@Composable
private fun StuffBoardMenuContent(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    BoardMenu(state = state, onAction = onAction)
}

@Composable
private fun SheetCharacterPanel(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    // Levels 1 to 200 are offered, and classes appear in enum order, identified by breedId. An id
    // that CharacterClass.byId does not know sends nothing. The gender toggle's true value maps to
    // FEMALE and false to MALE.
    CharacterPanel(
        level = state.build.level,
        levelRange = 1..200,
        selectedClassId = state.build.characterClass.breedId,
        classes = CharacterClass.entries.map { ClassOption(it.breedId, it.label) },
        classIcons = state.classIcons,
        isFemale = state.build.gender == Gender.FEMALE,
        onLevelChange = { onAction(StuffAction.SetLevel(it)) },
        onClassChange = { id -> CharacterClass.byId[id]?.let { onAction(StuffAction.SetCharacterClass(it)) } },
        onGenderChange = { onAction(StuffAction.SetGender(if (it) Gender.FEMALE else Gender.MALE)) },
    )
}

/**
 * Forwards the new scroll value unchanged as SetScroll; any bounds are left to the receiver and to
 * the editor's maximumScroll.
 */
private fun scrollChanged(onAction: (StuffAction) -> Unit, primary: PrimaryCharacteristic, value: Int) {
    onAction(StuffAction.SetScroll(primary, value))
}

/**
 * Forwards the allocation unchanged as SetAllocation for the same characteristic.
 */
private fun allocationChanged(onAction: (StuffAction) -> Unit, primary: PrimaryCharacteristic, value: Int) {
    onAction(StuffAction.SetAllocation(primary, value))
}

/**
 * Forwards a forgemagic edit by characteristic id as SetForgemagic.
 */
private fun forgemagicChanged(onAction: (StuffAction) -> Unit, id: Int, value: Int) {
    onAction(StuffAction.SetForgemagic(id, value))
}

// Loadout positions covered by the given slot.
private fun slotPositions(state: StuffUiState, slot: EquipmentSlot) =
    state.build.loadout.positionsOf(slot)

/**
 * A key that LoadoutPosition.parse rejects is ignored with no action.
 */
private fun positionPicked(state: StuffUiState, onAction: (StuffAction) -> Unit, key: String) {
    val at = LoadoutPosition.parse(key) ?: return
    // While a position is being chosen, only the parsed index is sent; otherwise only the slot is
    // sent. For example, a key at index 1 sends ChoosePosition(1) while choosing and SelectSlot
    // with its slot at other times.
    if (state.isChoosingPosition) onAction(StuffAction.ChoosePosition(at.index)) else onAction(StuffAction.SelectSlot(at.slot))
}

/**
 * Sets the accessibility description to the class label. It runs as the animated figure's
 * semantics block, so the animated figure reads the same label as the static one.
 */
private fun characterDescription(state: StuffUiState, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = state.build.characterClass.label
}

/**
 * The character figure with its emblem and class label; when an animated figure is loaded it is
 * layered on top, drawing the static figure as its content.
 */
@Composable
private fun boardFigureContent(state: StuffUiState) {
    val figure = state.figure
    val emblem = state.emblem
    val label = state.build.characterClass.label
    val animatedFigure = state.animatedFigure
    // content stays null when no animated figure is loaded, and the figure is then drawn static
    // only.
    val content = animatedFigure?.let { loadedFigure ->
        val animatedFigureContent: @Composable () -> Unit =
            {
                AnimatedFigure(
                    figure = loadedFigure,
                    modifier = Modifier.fillMaxSize().testTag("stuff-animated-figure")
                        .semantics { characterDescription(state, this) })
                {
                    // The inner fallback figure gets no emblem, no description and an empty
                    // placeholder. The emblem and label come only from the outer CharacterFigure.
                    CharacterFigure(state.figure, null, null, placeholder = {})
                }
            }
        animatedFigureContent
    }
    // The placeholder is a shared top-level lambda, so the same instance is passed on every
    // recomposition.
    CharacterFigure(
        figure = figure,
        emblem = emblem,
        contentDescription = label,
        placeholder = placeholderLambdaFirst,
        animation = content)
}

/** Unequip at the clicked logical position. */
private fun boardUnequipKey(onAction: (StuffAction) -> Unit, key: String) {
    // An unparsable key is dropped. Otherwise the slot and index are sent to Unequip as they are.
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.Unequip(it.slot, it.index)) }
}

/** Open the forge dialog for the item at [key]. */
private fun boardOpenForge(onAction: (StuffAction) -> Unit, key: String) {
    // This opens the forge editor for the parsed position. An unparsable key opens nothing.
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.OpenForge(it.slot, it.index)) }
}

/** Open the transcendence dialog for the item at [key]. */
private fun boardOpenTranscendence(onAction: (StuffAction) -> Unit, key: String) {
    // This opens the rune editor for the parsed position. An unparsable key opens nothing.
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.OpenTranscendence(it.slot, it.index)) }
}

/** Remove the transcendence rune socketed in the item at [key]. */
private fun boardRemoveTranscendence(onAction: (StuffAction) -> Unit, key: String) {
    // Removes the rune at the parsed position, again ignoring a key that does not parse.
    LoadoutPosition.parse(key)?.let { onAction(StuffAction.RemoveTranscendence(it.slot, it.index)) }
}

/** Open the pet level dialog. */
private fun boardOpenPetLevel(onAction: (StuffAction) -> Unit, @Suppress("UNUSED_PARAMETER") key: String) {
    // The key is ignored because OpenPetLevel carries no position.
    onAction(StuffAction.OpenPetLevel)
}

/**
 * The set id of the item at [key], or `null` when the key does not parse or the position is
 * empty.
 */
private fun boardSetIdForKey(state: StuffUiState, key: String): Int? =
    LoadoutPosition.parse(key)
        ?.let { state.build.loadout.positionsOf(it.slot).getOrNull(it.index) }
        ?.setId

/** Open the set dialog for [setId]. */
private fun boardOpenSetEquip(onAction: (StuffAction) -> Unit, setId: Int) {
    // Opens the set dialog for the given set id, which came from setIdAt for the clicked position.
    onAction(StuffAction.OpenSetEquip(setId))
}

/**
 * Renders the item at [key] as an item card; the pet level and progression are only passed for
 * the pet slot.
 */
@Composable
private fun boardItemSlot(state: StuffUiState, key: String) {
    // A key that does not parse, an index past the slot's positions, or an empty position all
    // render no card.
    val position = LoadoutPosition.parse(key) ?: return
    val item = state.build.loadout.positionsOf(position.slot).getOrNull(position.index) ?: return
    // The forge, rune and invalid note are all read for the exact position. Two items of the same
    // slot can therefore show different forges.
    val forge = state.build.forgeAt(position)
    val transcendence = state.build.transcendenceAt(position)
    val invalidNote = state.invalidNotes[position]
    val petLevel = state.build.petLevel
    // The pet level and progression are passed only for the PET slot. Every other card gets null
    // for both, so no level appears.
    val isPet = position.slot == EquipmentSlot.PET
    val progression = state.progressions[item.id]
    ItemCard(
        item = item,
        state = state,
        forge = forge,
        transcendence = transcendence,
        invalidNote = invalidNote,
        petLevel = if (isPet) petLevel else null,
        progression = if (isPet) progression else null)
}

/**
 * Wraps a chosen position index in ChooseSetPosition.
 */
private fun setPaneChooseSetPosition(onAction: (StuffAction) -> Unit, position: Int) {
    onAction(StuffAction.ChooseSetPosition(position))
}

/**
 * Wraps a piece index in ToggleSetPiece.
 */
private fun setPaneToggleSetPiece(onAction: (StuffAction) -> Unit, id: Int) {
    onAction(StuffAction.ToggleSetPiece(id))
}

/**
 * Sends a forge value edit for one characteristic id to the forge editor.
 */
private fun forgePaneSetValue(onAction: (StuffAction) -> Unit, id: Int, value: Int) {
    onAction(StuffAction.SetForgeValue(id, value))
}

/**
 * Asks the forge editor to add an exotic line for the given id.
 */
private fun forgePaneAddExotic(onAction: (StuffAction) -> Unit, id: Int) {
    onAction(StuffAction.AddForgeExotic(id))
}

/**
 * Asks the forge editor to remove the exotic line for the given id.
 */
private fun forgePaneRemoveExotic(onAction: (StuffAction) -> Unit, id: Int) {
    onAction(StuffAction.RemoveForgeExotic(id))
}

/**
 * Sends the slider's level as the draft only; confirming is a separate action.
 */
private fun levelPaneSetDraft(onAction: (StuffAction) -> Unit, level: Int) {
    onAction(StuffAction.SetPetLevelDraft(level))
}

private fun runePaneSelect(onAction: (StuffAction) -> Unit, iconId: Int?) {
    // The first rune whose iconId matches wins. A null key or an unknown id finds nothing, and
    // SelectRune(null) is sent, which clears the choice.
    val rune = TranscendenceRunes.all.find { it.iconId == iconId }
    onAction(StuffAction.SelectRune(rune))
}

/**
 * Writes the new text straight into the given MutableState.
 */
private fun boardMenuNameChanged(name: MutableState<String>, it: String) {
    name.value = it
}

/**
 * Every keystroke is forwarded as Search, with no debounce here.
 */
private fun pickerPaneSearch(onAction: (StuffAction) -> Unit, query: String) {
    onAction(StuffAction.Search(query))
}

/**
 * Toggles the type named by the token, which is the type name taken from typesOfSelectedSlot.
 */
private fun pickerPaneToggleType(onAction: (StuffAction) -> Unit, token: String) {
    onAction(StuffAction.ToggleType(token))
}

private fun levelFilterAction(
    onAction: (StuffAction) -> Unit,
    low: Int?,
    high: Int?,
) {
    // Either bound may be null and is sent as given, so one side of the level filter can stay
    // open.
    onAction(StuffAction.SetLevelFilter(low, high))
}

private fun thresholdAction(
    onAction: (StuffAction) -> Unit,
    id: Int,
    min: Int?,
) {
    // A null min is sent as given, together with the characteristic id.
    onAction(StuffAction.SetThreshold(id, min))
}

@Composable
private fun PickerModePicker(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    // One toggle is drawn per PickerMode entry. LIST gets the list glyph and every other mode gets
    // the grid glyph. Each click lambda is remembered on onAction and the mode's ordinal.
    PickerMode.entries.forEach { mode ->
        IconToggleButton(
            null,
            glyph = if (mode ==
                PickerMode.LIST
            ) AppIcons.listView else AppIcons.gridView,
            name = StuffLabels.labelOf(mode),
            selected = state.pickerMode == mode,
            size = filterGroupContentHeight,
            onClick = remember(onAction, mode.ordinal) {
                { onAction(StuffAction.SetPickerMode(mode)) }
            },
        )
    }
}

@Composable
private fun PickerFiltersCard(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    // Groups the mode toggles under an "Affichage" label. The picker's filter bar receives this as
    // its modeSwitch content.
    FilterGroup(label = "Affichage") {
        PickerModePicker(state, onAction)
    }
}

private fun equipCandidateAction(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    id: Int,
) {
    // The id is looked up in the current candidates, and an id with no match equips nothing.
    // onPick is remembered on state, so the lookup always sees the list being shown.
    state.candidates.firstOrNull { it.id == id }?.let { onAction(StuffAction.Equip(it)) }
}

private fun cachedStatsFor(
    statsCache: MutableMap<Int, List<DetailStat>>,
    state: StuffUiState,
    id: Int,
): List<DetailStat> {
    // getOrPut computes the stats once per id and caches them. An id with no candidate caches an
    // empty list, which stays until the cache is recreated by one of its keys changing.
    return statsCache.getOrPut(id) {
        state.candidates.firstOrNull { it.id == id }?.let { item ->
            statsOf(item, state)
        } ?: emptyList()
    }
}

private fun hoverCandidateAction(
    onAction: (StuffAction) -> Unit,
    state: StuffUiState,
    id: Int?,
) {
    // A null id or an unknown id finds no candidate, and HoverItem(null) is sent, which clears the
    // hovered item in grid mode.
    val hovered = state.candidates.firstOrNull { it.id == id }
    onAction(StuffAction.HoverItem(hovered))
}

private fun hoverEnteredAction(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    id: Int?,
) {
    // Unlike the grid handler, this sends nothing for an unknown or null id, so in list mode the
    // last hovered item and its card stay shown.
    state.candidates.firstOrNull { it.id == id }?.let { hovered ->
        onAction(StuffAction.HoverItem(hovered))
    }
}

/**
 * Lambdas partagées qui affichent le portrait de remplacement.
 */
private val placeholderLambdaFirst: @Composable () -> Unit = { PortraitPlaceholder() }
/**
 * A separate top-level instance with the same body as placeholderLambdaFirst; being a distinct
 * lambda object, it does not compare equal to that one.
 */
private val placeholderLambdaSecond: @Composable () -> Unit = { PortraitPlaceholder() }
