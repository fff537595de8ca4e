/*
 * Serializable root document holding the saved builds plus a format version.
 */
package fr.selsalin.dostuff.data.builds.dto

import kotlinx.serialization.Serializable

/** Racine du document persisté. */
@Serializable
data class SavedBuildsDto(
    val version: Int = CURRENT_VERSION,
    val builds: List<SavedBuildDto> = emptyList(),
) {
    companion object {
        /**
         * Version assumed when a decoded document omits the field.
         */
        const val CURRENT_VERSION = 1
    }
}
