/*
 * Reports hover as a boolean, true when the pointer enters and false when it leaves, and never
 * consumes events, so presses still reach other handlers.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Détecte l'entrée/sortie du pointeur uniquement (pas d'interception des clics), reproduisant un `onHover`.
 */
internal class SourceCardHoverHandler(
  val onHover: (Boolean) -> Unit,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitPointerEventScope {
      // Runs until the pointer-input coroutine is cancelled; no other exit.
      while (true) {
        when (awaitPointerEvent().type) {
          PointerEventType.Enter -> onHover(true)
          PointerEventType.Exit -> onHover(false)
        }
      }
    }
  }
}
