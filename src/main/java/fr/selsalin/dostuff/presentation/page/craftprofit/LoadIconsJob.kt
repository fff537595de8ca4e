/*
 * Fetches each item's asset through the view model and merges the ones that succeed into the icons
 * map, with one state update per batch; failed loads are dropped.
 */
package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.GameAsset

/** Loads item icons in batches of 48, publishing each batch that loaded anything. */
internal class LoadIconsJob(private val ids: List<Int>, private val viewModel: CraftProfitViewModel) {
    suspend fun run() {
        ids.chunked(48).forEach { batch ->
            val loaded = batch.mapNotNull { id ->
                viewModel.loadAsset(GameAsset.item(id)).getOrNull()?.let { id to it }
            }
            // Skipping batches with nothing loaded avoids a state update that changes nothing.
            if (loaded.isNotEmpty()) viewModel.updateState { it.copy(icons = it.icons + loaded) }
        }
    }
}
