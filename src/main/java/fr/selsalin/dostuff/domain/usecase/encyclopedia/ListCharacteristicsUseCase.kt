/*
 * Lists characteristics through the repository; carriedOnly is forwarded as given and defaults to
 * true when callers omit it.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class ListCharacteristicsUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(carriedOnly: Boolean = true): Outcome<List<Characteristic>> =
        repository.characteristics(carriedOnly)
}
