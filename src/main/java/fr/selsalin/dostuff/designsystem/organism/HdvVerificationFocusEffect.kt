/*
 * Requests focus through the given focus requester as a suspending call made from a coroutine
 * scope.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.hdvVerificationFocusEffect(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
