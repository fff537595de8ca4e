package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.runtime.DisposableEffectResult

/**
 * Émet [EncyclopediaAction.Hidden] quand la page quitte la composition.
 */
class HiddenOnDispose(
    private val onAction: (EncyclopediaAction) -> Unit,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() =
        onAction(EncyclopediaAction.Hidden)
}
