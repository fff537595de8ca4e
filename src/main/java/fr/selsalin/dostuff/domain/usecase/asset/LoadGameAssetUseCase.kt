package fr.selsalin.dostuff.domain.usecase.asset

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.repository.GameAssetRepository

/**
 * Returns a game asset's bytes, read through the [GameAssetRepository].
 */
class LoadGameAssetUseCase(private val repository: GameAssetRepository) {
    /**
     * Repository failures come back inside the Outcome; nothing is caught or retried here.
     */
    suspend operator fun invoke(asset: GameAsset): Outcome<ByteArray> =
        repository.read(asset)
}
