package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.organism.OccupiedPosition
import fr.selsalin.dostuff.designsystem.organism.PositionChoiceDialog
import fr.selsalin.dostuff.designsystem.organism.SetEquipDialog
import java.util.Locale

// Shows either the position-choice dialog for an item being placed or the set-equip dialog for the editor.
@Composable
private fun SetPane(
    state: StuffUiState,
    editor: SetEquipEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the build changes, not on every recomposition.
    val worn = remember(state.build) {
        state.build.loadout.equipped.map { it.id }.toSet()
    }
    val asking = editor.asking
    if (asking != null) {
        // An item of the set needs a position: list the occupied positions of its slot.
        PositionChoiceDialog(
            asking.name,
            state.itemIcons[asking.iconId],
            asking.typeName.lowercase(Locale.ROOT),
            (editor.draft ?: state.build).loadout.positionsOf(asking.slot).mapIndexedNotNull { index, item ->
                item?.let {
                    // Empty positions are dropped, but each entry keeps its index within the slot,
                    // so the index sent by ChooseSetPosition still points at the real position.
                    // Positions come from the draft when there is one, otherwise from the build.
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
        // Only one dialog is shown at a time, and a pending position choice takes precedence over
        // the set dialog.
        return
    }
    // The header icon is null when the editor has no items.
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
