package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.GameAsset

/** Reads a game-client asset by its [GameAsset] reference. */
interface GameAssetRepository {

    /** The asset's bytes. */
    suspend fun read(asset: GameAsset): Outcome<ByteArray>
}
