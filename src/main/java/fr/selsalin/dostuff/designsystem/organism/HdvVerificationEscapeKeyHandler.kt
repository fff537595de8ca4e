/*
 * Closes an expandable element when Escape is pressed, by setting the shared expanded state to
 * false.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class HdvVerificationEscapeKeyHandler(
    private val expanded: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-down event matches, so releasing Escape returns false; returning true tells
        // the caller the event was consumed.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            expanded.value = false
            true
        } else {
            false
        }
    }
}
