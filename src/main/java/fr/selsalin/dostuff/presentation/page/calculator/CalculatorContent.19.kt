package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.selsalin.dostuff.designsystem.organism.BoardPosition
import fr.selsalin.dostuff.designsystem.organism.SlotBoard
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels

// Marks the board positions whose loadout position is pinned and sets their pin label.
private fun List<BoardPosition>.pinning(
    pinned: Set<LoadoutPosition>,
): List<BoardPosition> =
    map {
        // Keys that fail to parse yield null, and `== true` turns that into false, so such
        // positions are never shown as pinned.
        val isPinned = LoadoutPosition.parse(it.key)?.let { position -> position in pinned } == true
        it.copy(
            isPinned = isPinned,
            pinLabel = if (isPinned) "Désépingler" else "Épingler cet objet ici",
        )
    }

// The board that lays out the equipment slots with their pinned positions and notes,
// and forwards user actions to [onAction].
@Composable
private fun Board(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    val shownBuild = state.shownBuild
    val loadout = state.shownLoadout
    // Rule notes depend only on the loadout, so they are recomputed only when it changes.
    val invalidNotes = remember(loadout) { StuffLabels.equipmentRuleNotes(loadout) }
    // The board is rebuilt only when one of these inputs changes, not on every recomposition.
    val (left, right, bottom) =
        remember(state.pinned, state.boardBuild, loadout, state.slotIcons, state.itemIcons, state.characteristics, state.effectTemplates) {
            val forges =
                (shownBuild?.forges ?: emptyMap()).mapNotNull { (pos, rune) ->
                    val item = loadout.positionsOf(pos.slot).getOrNull(pos.index) ?: return@mapNotNull null
                    // A forge with no note from forgeNote is also dropped from the map.
                    StuffLabels.forgeNote(rune, ItemNaturals.of(item, state.effectTemplates), state.characteristics)?.let { pos to it }
                }.toMap()
            val transcendences =
                (shownBuild?.transcendences ?: emptyMap()).mapValues { (_, rune) ->
                    StuffLabels.transcendenceNote(rune, state.characteristics)
                }
            val (left, right, bottom) =
                StuffLabels.toBoard(
                    loadout::positionsOf,
                    state.slotIcons,
                    state.itemIcons,
                    null,
                    null,
                    forges,
                    transcendences,
                    invalidNotes,
                )
            val pinnedKeys = state.pinned.keys
            // Pin state is applied after the board is built, so every side reflects the same
            // pinned keys.
            Triple(left.pinning(pinnedKeys), right.pinning(pinnedKeys), bottom.pinning(pinnedKeys))
        }
    SlotBoard(
        leftSide = left,
        rightSide = right,
        bottomSide = bottom,
        onPinPosition = { key ->
            LoadoutPosition.parse(key)?.let { onAction(CalculatorAction.TogglePinned(it)) }
        },
        setStatus = {
            state.setNudge?.let { nudge ->
                Text(nudge, style = MaterialTheme.typography.labelSmall)
            }
        },
        onOpenPicker = { key ->
            LoadoutPosition.parse(key)?.let { onAction(CalculatorAction.OpenPicker(it.slot)) }
        },
        setIdOf = { key ->
            LoadoutPosition.parse(key)?.let { state.shownLoadout.positionsOf(it.slot).getOrNull(it.index)?.setId }
        },
        onPinAllClick = { setId -> onAction(CalculatorAction.PinSet(setId)) },
        removeLabel = null,
        allPinnedLabel = "Épingler toute la panoplie",
        forgeLabel = null,
        transcendLabel = null,
        slotActions = { key ->
            val position = LoadoutPosition.parse(key)
            if (position == null || state.shownLoadout.positionsOf(position.slot).getOrNull(position.index) == null) {
                // Unparsable keys and empty positions offer no actions, because forging and
                // transcending both act on an equipped item.
                emptyList()
            } else {
                listOf(
                    "Forger" to { onAction(CalculatorAction.OpenForge(position)) },
                    "Transcender" to { onAction(CalculatorAction.OpenTranscend(position)) },
                )
            }
        },
        slotContent = { key ->
            val position = LoadoutPosition.parse(key)
            position?.let { invalidNotes[it] }?.let { note ->
                Text(note, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            }
            position?.let { shownBuild?.transcendences?.get(it) }?.let { rune ->
                StuffLabels.transcendenceNote(rune, state.characteristics)?.let {
                    // Nothing is drawn when transcendenceNote gives no text for the rune.
                    Text(it, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
    )
}
