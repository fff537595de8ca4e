package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.pointerBarrier
import fr.selsalin.dostuff.designsystem.organism.SetPanel
import fr.selsalin.dostuff.designsystem.organism.SlotBoard
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * L'échiquier de l'équipement ; les éditeurs ouverts s'affichent par-dessus, derrière un voile.
 */
@Composable
private fun BoardPane(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val labels = StuffLabels
    // The board arrives as three groups (left, right, bottom) and is handed to SlotBoard
    // unchanged.
    val (left, right, bottom) = labels.toBoard(
        slotItems = { slot -> boardPaneSlotItems(state,slot) },
        slotIcons = state.slotIcons,
        itemIcons = state.itemIcons,
        selectedSlot = state.selection?.slot,
        // N'est renseigné que si un objet attend d'être placé.
        highlightedSlot = state.selection?.let { selection ->
            selection.slot.takeIf { selection.pendingItem != null }
        },
        forgeNotes = state.forgeNotes,
        transcendenceNotes = state.transcendenceNotes,
        invalidNotes = state.invalidNotes,
        petLevelLabels = state.petLevelLabels,
    )
    // TopStart only places the Column. Each editor pane sets its own centre alignment.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This banner appears while a replacement slot is being picked, and its button drops
            // the pending selection.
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
            SlotBoard(
                left = left,
                right = right,
                bottom = bottom,
                onSelect = { slotKey -> boardPaneKeyAction(state,onAction, slotKey) },
                content = { boardPaneContent(state) },
                onPlaceItem = { slotKey -> boardPaneKeyPick(onAction, slotKey) },
                onForge = { slotKey -> boardPaneAction4(onAction, slotKey) },
                onClear = { slotKey -> boardPaneAction5(onAction, slotKey) },
                onClearNote = { slotKey -> boardPaneAction6(onAction, slotKey) },
                onTranscend = { slotKey -> boardPaneAction7(onAction, slotKey) },
                onPetLevel = { slotKey -> boardPaneKeyLevel(state,slotKey) },
                onCancelSelection = { index -> boardPaneIndexAction(onAction, index) },
                slotContent = { slotKey -> boardPaneSlotContent(state,slotKey) },
            )
            // This hint needs both no current selection and a ready catalogue. The empty state
            // below needs the catalogue not ready, so the two never show together.
            if (state.selection == null && state.isCatalogueReady) {
                AppText(
                    text = "Clique un emplacement pour le remplir.",
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                )
            }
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
            // The summaries are recomputed only when build, sets, item icons or effect templates
            // change. Otherwise the cached list is reused across recompositions.
            val setSummaries = remember(
                state.build, state.sets, state.itemIcons, state.effectTemplates,
            ) {
                StuffLabels.toSetSummaries(
                    build = state.build,
                    sets = state.sets,
                    itemIconOf = state.itemIcons,
                    characteristics = state.characteristics,
                    characteristicIconOf = state.characteristicIcons,
                    elementIconOf = state.elementIcons,
                    templates = state.effectTemplates,
                )
            }
            SetPanel(groups = setSummaries)
        }
        // The overlays come after the Column inside the Box, so they are drawn above the board.
        // Each open editor adds its own scrim, and if several are open the later blocks stack on
        // top, with the set editor highest.
        state.forgeEditor?.let { editor ->
            Box(
                Modifier
                    .matchParentSize()
                    .background(AppTheme.colors.scrim)
                    .pointerBarrier(),
            )
            // matchParentSize lets the scrim cover the Box without changing its size, which stays
            // set by the Column. Centre alignment places the pane in the middle of that area.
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
