package fr.selsalin.dostuff.presentation.page.builds

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.figure.Figure

/**
 * Card portrait: the build's figure, with the portrait bytes and label of its class.
 */
class BuildGridCardPortrait(
    private val state: BuildsUiState,
    private val build: SavedBuild,
    private val portraits: Map<Int, ByteArray?>,
) {
    @Composable
    operator fun invoke() {
        // Either value may be null: a portraits miss and a stored null look the same, and the
        // portrait is keyed by breed id, not build id.
        CardPortrait(
            figure = state.figures[build.id],
            portrait = portraits[build.characterClass.breedId],
            className = build.characterClass.label,
        )
    }
}
