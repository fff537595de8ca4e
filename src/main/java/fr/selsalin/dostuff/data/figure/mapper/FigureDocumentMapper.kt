package fr.selsalin.dostuff.data.figure.mapper

import fr.selsalin.dostuff.data.figure.dto.FigureBoneDto
import fr.selsalin.dostuff.data.figure.dto.FigurePartDto
import fr.selsalin.dostuff.data.figure.dto.FigureSkinDto
import fr.selsalin.dostuff.domain.model.figure.FigureChunk
import fr.selsalin.dostuff.domain.model.figure.FigureDisplayEntry
import fr.selsalin.dostuff.domain.model.figure.FigurePart
import fr.selsalin.dostuff.domain.model.figure.FigureSkeleton
import fr.selsalin.dostuff.domain.model.figure.FigureSkin

object FigureDocumentMapper {
  /**
   * Lists become primitive arrays. Duplicates in empty collapse into a set. Part keys are kept.
   */
  fun toDomain(dto: FigureSkinDto): FigureSkin = FigureSkin(
    name = dto.name,
    positions = dto.positions.toFloatArray(),
    colorSlots = dto.colorSlots.toIntArray(),
    uv = dto.uv.toFloatArray(),
    indices = dto.indices.toIntArray(),
    symbols = dto.symbols,
    empty = dto.empty.toSet(),
    parts = dto.parts.mapValues { (_, part) -> toDomain(part) }
  )

  /**
   * Arguments are positional, so their order must match FigureSkeleton's parameters.
   */
  fun toDomain(dto: FigureBoneDto): FigureSkeleton = FigureSkeleton(
    dto.name,
    dto.frameRate,
    dto.exposed,
    dto.graphics
  )

  /**
   * Entries and chunks are positional arrays. An entry needs at least eight values and a chunk
   * six, or indexing throws. Bone and draw indices are truncated to Int.
   */
  private fun toDomain(dto: FigurePartDto): FigurePart = FigurePart(
    entries = dto.entries.map { e ->
      FigureDisplayEntry(
        boneIndex = e[0].toInt(),
        drawIndex = e[1].toInt(),
        texOffsetX = e[2],
        texOffsetY = e[3],
        texScaleX = e[4],
        texScaleY = e[5],
        texRotation = e[6],
        alpha = e[7]
      )
    },
    chunks = dto.chunks.map { c ->
      FigureChunk(
        type = c[0],
        flags = c[1],
        quad = c[2],
        slotA = c[3],
        slotB = c[4],
        slotC = c[5]
      )
    }
  )
}
