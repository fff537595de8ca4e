package fr.selsalin.dostuff.designsystem.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Awaits every pointer event that reaches it, without acting on them, for as long as the node is
 * attached.
 */
fun Modifier.pointerBarrier(): Modifier =
    pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
