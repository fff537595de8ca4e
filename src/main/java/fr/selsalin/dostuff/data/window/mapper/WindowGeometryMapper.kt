package fr.selsalin.dostuff.data.window.mapper

import fr.selsalin.dostuff.data.window.dto.WindowGeometryDto
import fr.selsalin.dostuff.domain.model.WindowGeometry

/**
 * Translation pure Dto ↔ Domaine pour la géométrie de fenêtre.
 *
 * Couche : DATA.
 */
internal object WindowGeometryMapper {

    /**
     * Retourne null si la geometry persistée est invalide (zéro ou
     * négative sur width/height).
     */
    fun toDomain(dto: WindowGeometryDto): WindowGeometry? {
        // A zero or negative size cannot be shown as a window, so the whole stored geometry is
        // dropped.
        if (dto.width <= 0 || dto.height <= 0) return null
        return WindowGeometry(
            x = dto.x,
            y = dto.y,
            width = dto.width,
            height = dto.height,
            isMaximized = dto.isMaximized,
        )
    }

    /**
     * No size check is done here, so an invalid geometry is only rejected on the next read.
     */
    fun toDto(geometry: WindowGeometry): WindowGeometryDto = WindowGeometryDto(
        x = geometry.x,
        y = geometry.y,
        width = geometry.width,
        height = geometry.height,
        isMaximized = geometry.isMaximized,
    )
}
