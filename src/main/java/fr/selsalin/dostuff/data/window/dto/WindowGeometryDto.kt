/*
 * Serializable record of a window's size, optional position and maximized flag, stamped with a
 * schema version.
 */
package fr.selsalin.dostuff.data.window.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class WindowGeometryDto(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val x: Int? = null,
    val y: Int? = null,
    val width: Int,
    val height: Int,
    val isMaximized: Boolean = false,
) {
    companion object {
        /**
         * Decoded data lacking schemaVersion also gets this value.
         */
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
