/*
 * Turns deserialized figure DTOs into domain models. A skin copies its list data into primitive
 * arrays, folds its empty symbols into a set and converts each named part through the private part
 * converter. A bone's four fields pass straight through. A part is rebuilt from positional number
 * arrays into display entries and chunks.
 */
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
   * Part keys are kept as they are and only the values are converted, so the domain map has the
   * same keys as the DTO. Repeated empty symbols collapse into one.
   */
  fun toDomain(dto: FigureSkinDto): FigureSkin = FigureSkin(
    name = dto.name,
    positions = dto.positions.toFloatArray(),
    colorSlots = dto.colorSlots.toIntArray(),
    uv = dto.uv.toFloatArray(),
    indices = dto.indices.toIntArray(),
    symbols = dto.symbols,
    emptySymbols = dto.empty.toSet(),
    parts = dto.parts.mapValues { (_, part) -> toDomain(part) }
  )

  /**
   * The arguments are positional, so their order must match the FigureSkeleton constructor.
   */
  fun toDomain(dto: FigureBoneDto): FigureSkeleton = FigureSkeleton(
    dto.name,
    dto.frameRate,
    dto.exposed,
    dto.graphics
  )

  /**
   * Entries and chunks are positional arrays. An entry needs at least eight values and a chunk
   * six, or indexing throws. Symbol ids and subtree sizes are truncated to Int.
   */
  private fun toDomain(dto: FigurePartDto): FigurePart = FigurePart(
    entries = dto.entries.map { e ->
      FigureDisplayEntry(
        symbolId = e[0].toInt(),
        subtreeSize = e[1].toInt(),
        rx = e[2],
        ux = e[3],
        ry = e[4],
        uy = e[5],
        tx = e[6],
        ty = e[7]
      )
    },
    chunks = dto.chunks.map { c ->
      FigureChunk(
        startVertex = c[0],
        vertexCount = c[1],
        startIndex = c[2],
        indexCount = c[3],
        textureIndex = c[4],
        maskState = c[5]
      )
    }
  )
}
