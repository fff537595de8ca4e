package fr.selsalin.dostuff.presentation.welcome

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/** Vrai si l'événement vient de la touche Échap. */
internal object EscapeKeyPredicate : (KeyEvent) -> Boolean {
    /**
     * Matches on key only, so both press and release events return true.
     */
    override fun invoke(event: KeyEvent): Boolean = event.key == Key.Escape
}
