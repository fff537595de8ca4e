/*
 * Holds a build and the page state so that the position card can later be drawn given only a key.
 */
package fr.selsalin.dostuff.presentation.page.builds

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.domain.model.build.SavedBuild

class BuildGridPositionCard(private val build: SavedBuild, private val state: BuildsUiState) {
    @Composable
    operator fun invoke(key: String) {
        PositionCard(build, key, state)
    }
}
