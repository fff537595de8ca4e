/*
 * Wraps the appearance lookup by id in an Outcome, so callers get either the found item or a typed
 * failure rather than a null or an exception.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.AppearanceItem

internal suspend fun EncyclopediaRepositoryImpl.appearanceOutcome(id: Int): Outcome<AppearanceItem> =
    when (val found = outcomeCatching("encyclopedia.db") { findAppearance(id) }) {
        is Outcome.Failure -> found
        // A successful lookup without a match is reported as not found
        is Outcome.Success -> found.value?.let { Outcome.Success(it) }
            ?: Outcome.Failure(DomainError.NotFound("appearance $id"))
    }
