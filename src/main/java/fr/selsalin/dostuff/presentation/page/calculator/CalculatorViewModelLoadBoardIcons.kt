package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.build.BuildDefinition

/** Pull the images of the runes and items on [build]'s board, if we don't already hold them. */
internal suspend fun CalculatorViewModel.loadBoardIconsInBackground(build: BuildDefinition) {
    // An icon used by both an item and a transcendence is fetched once; icons already held are
    // skipped.
    val wanted = (
        build.loadout.equipped.map { it.iconId } +
            build.transcendences.values.map { it.iconId }
        ).distinct().filterNot { it in state.value.itemIcons }

    // Failed fetches are dropped, so a later call tries them again.
    val fetched = wanted.mapNotNull { iconId ->
        loadAsset(GameAsset.item(iconId)).getOrNull()?.let { bytes -> iconId to bytes }
    }
    if (fetched.isNotEmpty()) {
        // Merge into the gallery as of now, not as of when the fetch began.
        updateState { it.copy(itemIcons = it.itemIcons + fetched) }
    }
}
