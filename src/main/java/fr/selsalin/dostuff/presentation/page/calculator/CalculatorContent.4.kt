package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import kotlin.math.roundToInt

@Composable
private fun ObjectiveOrder(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    val spacing = AppTheme.spacing
    val gap = spacing.extraSmall
    val gapPx = with(LocalDensity.current) { gap.toPx() }
    // Every row writes its height here, so pitch assumes all rows share one height. Until the
    // first measurement this is 0 and pitch is just the gap; 120 px rows with an 8 px gap give a
    // pitch of 128 px.
    var rowPx by remember { mutableIntStateOf(0) }
    var held by remember { mutableStateOf<Int?>(null) }
    // Drag distance in pixels since the drag started, positive downward.
    var travelled by remember { mutableFloatStateOf(0f) }

    val objective = state.objective
    // Distance between the tops of two neighbouring rows.
    val pitch = rowPx + gapPx
    val heldIndex = held
    // Null when no row is held; otherwise the slot the held row would land in if released now.
    val previewTo = heldIndex?.let {
        landingOf(it, travelled, pitch, objective.lastIndex)
    }

    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        objective.forEachIndexed { index, line ->
            val shift = shiftOf(index, held, previewTo, travelled, pitch)

            val characteristicId = line.characteristicId

            // onRemove rebuilt only when the callback or the line changes, so the row skips.
            val onRemove =
                remember(onAction, line) { { onAction(CalculatorAction.ToggleObjective(line.characteristicId)) } }
            StatRow(
                characteristicId = characteristicId,
                state = state,
                onRemove = onRemove,
                modifier =
                    Modifier
                        // The held row draws on top of the slots it passes over.
                        .zIndex(if (held == index) 1f else 0f)
                        // Moves the row by its preview shift.
                        .offset { IntOffset(0, shift.roundToInt()) }
                        .onSizeChanged { rowPx = it.height },
                // Drag handle: dragging moves the row and drops it on release.
                trailing = {
                    Icon(
                        imageVector = Icons.Default.Menu,
                        contentDescription = null,
                        modifier = Modifier.pointerInput(index, pitch, objective) {
                            // Restarted when index, pitch or the list changes, so the handlers
                            // never use a stale position or row height. Consuming each move keeps
                            // an enclosing scroll from taking the drag, and both end and cancel
                            // clear the hold so no row stays shifted.
                            detectVerticalDragGestures(
                                onDragStart = {
                                    held = index
                                    travelled = 0f
                                },
                                onVerticalDrag = { change, amount ->
                                    change.consume()
                                    travelled += amount
                                },
                                onDragEnd = {
                                    val to = landingOf(index, travelled, pitch, objective.lastIndex)
                                    if (to != index) {
                                        // Only a real change of slot is reported, so a drag that
                                        // ends back at its start sends no action.
                                        onAction(CalculatorAction.MoveObjective(line.characteristicId, to))
                                    }
                                    held = null
                                    travelled = 0f
                                },
                                onDragCancel = {
                                    held = null
                                    travelled = 0f
                                },
                            )
                        },
                    )
                },
            )
        }
    }
}
