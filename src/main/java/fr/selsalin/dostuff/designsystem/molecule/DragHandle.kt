package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Drag handle — the grip affordance used to reorder items.
 * Drag tracking lives here, in the design system, so any surface that needs an inline drag gets the
 * same grab/drag contract without re-implementing pointer-input logic.
 *
 * The composable is agnostic about *how* the drag manifests upstream — the caller decides what to do
 * with each gesture event:
 *  - [onDragStart] — fires once, when the drag gesture starts.
 *  - [onDrag] — one call per pointer event during the gesture, with the raw vertical movement
 *    ([Offset.y][androidx.compose.ui.geometry.Offset.y]) since the last event. A caller that
 *    actually wants to *move* something accumulates these deltas and turns them into an absolute
 *    offset.
 *  - [onDragStop] — fires once, when the pointer is released (or the gesture is cancelled).
 *
 * The callbacks are read through [rememberUpdatedState], so the gesture detector keeps running when
 * the caller passes new lambdas.
 *
 * Icon asset / glyph colour / hover cursor live here, not at the call site. [contentDescription] is
 * what accessibility tools announce; pass `null` for a purely decorative handle already conveyed by
 * surrounding context.
 */
@Composable
fun DragHandle(
    onDragStart: () -> Unit,
    onDrag: (deltaY: Float) -> Unit,
    onDragStop: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    size: Dp = DragHandleSize,
    tint: Color = AppTheme.colors.contentSubtle,
) {
    // The pointerInput block is keyed on Unit and never relaunches, so these delegates are how it
    // reaches the latest lambdas.
    val started by rememberUpdatedState(onDragStart)
    val dragged by rememberUpdatedState(onDrag)
    val stopped by rememberUpdatedState(onDragStop)
    Box(
        modifier = modifier
            .size(size)
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                // Cancel goes to the same stop callback as a normal end, so a caller never misses
                // the stop after a start. Consuming each change keeps parent scrollables from also
                // acting on the movement.
                detectDragGestures(
                    onDragStart = { started() },
                    onDragEnd = { stopped() },
                    onDragCancel = { stopped() },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragged(dragAmount.y)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(
            icon = AppIcons.dragHandle,
            contentDescription = contentDescription,
            size = GlyphSize,
            tint = tint,
        )
    }
}

// --- Dimensions -----------------------------------------------------------------------------------

// Hit-target and glyph size for the handle.
private val DragHandleSize: Dp = 28.dp
/**
 * Centred in the 28dp box, a 16dp glyph leaves 6dp on each side, so the touch area is larger than
 * what is drawn.
 */
private val GlyphSize: Dp = 16.dp
