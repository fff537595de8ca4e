/*
 * Receives each character state from a flow, stores it on the view model, then calls
 * applyCharacter and recompute in that order.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import fr.selsalin.dostuff.domain.model.character.CharacterState
import kotlinx.coroutines.flow.FlowCollector

internal class XpMetierCharacterCollector(
    private val viewModel: XpMetierViewModel
) : FlowCollector<CharacterState> {
    override suspend fun emit(value: CharacterState) {
        viewModel.character = value
        viewModel.applyCharacter()
        viewModel.recompute()
    }
}
