/*
 * Settings are read through a Flow and written either whole or through a transform.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import kotlinx.coroutines.flow.Flow

/** Single source of truth for persisted settings. */
interface PreferencesRepository {

    fun observe(): Flow<AppPreferences>

    suspend fun save(preferences: AppPreferences): Outcome<Unit>

    /**
     * Unlike save, which takes a complete value, this takes a function from one AppPreferences to
     * another.
     */
    suspend fun update(transform: (AppPreferences) -> AppPreferences): Outcome<AppPreferences>
}
