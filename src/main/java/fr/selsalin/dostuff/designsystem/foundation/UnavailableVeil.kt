package fr.selsalin.dostuff.designsystem.foundation

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Shows [content] as unavailable while [enabled] is false: dimmed to 38 % and deaf to the pointer,
 * since every event is consumed on its way down, before the content sees it.
 */
@Composable
fun UnavailableVeil(enabled: Boolean, content: @Composable () -> Unit) {
    val veil = if (enabled) {
        Modifier
    } else {
        Modifier.alpha(0.38f).pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }
    Box(veil) { content() }
}
