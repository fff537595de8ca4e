/*
 * Combines a license DTO's metadata with license text supplied separately by the caller, passing
 * fields to the domain notice in constructor order.
 */
package fr.selsalin.dostuff.data.license.mapper

import fr.selsalin.dostuff.data.license.dto.LicenseNoticeDto
import fr.selsalin.dostuff.domain.model.LicenseNotice

object LicenseNoticeMapper {

    fun toDomain(dto: LicenseNoticeDto, text: String): LicenseNotice =
        LicenseNotice(
            dto.id,
            dto.name,
            dto.version,
            dto.spdxIdentifier,
            dto.homepage,
            text,
        )
}
