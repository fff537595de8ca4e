/*
 * Composites textured triangle meshes into a floating-point RGBA frame on the CPU, with an
 * optional stencil mask. renderGroup picks a path from the group's mask flags. drawChunk and
 * stencilChunk project a chunk's vertices into pixel space, then walk each triangle's pixel
 * centres, interpolate UVs and take a bilinear texture sample. colorTriangle shades each covered
 * pixel and blends it into the colour buffer, while stencilTriangle only steps the stencil
 * counter. The colour buffer, the stencil counters and the mask depth persist across calls, so
 * groups must arrive back to front with each mask opened before it is used and closed afterwards;
 * toBytes reads the result.
 */
package fr.selsalin.dostuff.presentation.figure

import fr.selsalin.dostuff.domain.model.figure.FigureChunk
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * A [width] × [height] straight-alpha RGBA frame accumulating a figure's [ComposedGroup]s back to
 * front on the CPU. Each draw is sampled bilinearly from its texture page, modulated by the
 * per-vertex colors, offset by the additive color and passed through the optional color matrix.
 * The group's [ComposedGroup.maskFlags] drive a per-pixel stencil counter: 0 = plain, 1 opens a
 * mask (draws nothing, counts covered pixels), 2 draws only where the counter equals the current
 * nesting depth, 4 closes it; any other value draws nothing.
 */
internal class FrameRasterizer(
    private val width: Int,
    private val height: Int,
    private val originX: Double,
    private val bottomY: Double,
    private val scaleX: Double,
    private val scaleY: Double,
) {
    /**
     * Four floats per pixel in row-major order, straight alpha, starting as transparent black (all
     * zero).
     */
    private val color = FloatArray(width * height * 4)
    /**
     * Per-pixel count of open-mask coverage, kept within 0..255 by stencilTriangle.
     */
    private val stencil = IntArray(width * height)
    /**
     * Current mask nesting depth, raised by flag 1 and lowered by flag 4 without a floor; stencil
     * values are never negative, so a negative depth matches no pixel.
     */
    private var mask = 0

    // Last bilinear sample, written by [sample].
    private var sampleR = 0.0
    private var sampleG = 0.0
    private var sampleB = 0.0
    private var sampleA = 0.0

    fun renderGroup(
        group: ComposedGroup,
        /* Prefix transform applied before each draw's own transform; `null` for none. */
        parentTransform: FloatArray?,
    ) {
        when (group.maskFlags) {
            0 -> for (draw in group.draws) {
                drawChunk(draw, parentTransform, obeyMask = false)
            }
            1 -> {
                // Depth rises before the coverage is counted. With two nested masks, a pixel
                // covered by both holds 2 and matches depth 2; a pixel covered only by the outer
                // mask holds 1 and is skipped.
                mask++
                for (draw in group.draws) {
                    stencilChunk(draw, parentTransform, 1)
                }
            }
            // Draws only where the stencil equals the current depth; with no mask open (depth 0),
            // that means pixels no mask has covered.
            2 -> {
                for (draw in group.draws) {
                    drawChunk(draw, parentTransform, obeyMask = true)
                }
            }
            4 -> {
                // Lowers the depth and subtracts the closing group's coverage, which restores the
                // counts when that group covers the same pixels as the opening one.
                mask--
                for (draw in group.draws) {
                    stencilChunk(draw, parentTransform, -1)
                }
            }
            else -> {}
        }
    }

    /** Packs the accumulated frame as tightly-packed RGBA. */
    fun toBytes(): ByteArray {
        val bytes = ByteArray(color.size)
        for (i in color.indices) {
            // Maps 0..1 to 0..255 with rounding, so 0.5 gives 127.5 + 0.5 = 128; values outside
            // the range are clamped.
            bytes[i] = (color[i] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
        }
        return bytes
    }

    private fun drawChunk(
        draw: ComposedDraw,
        parentTransform: FloatArray?,
        obeyMask: Boolean,
    ) {
        val chunk = draw.chunk
        // Empty chunks produce nothing and do not need a texture page.
        if (chunk.vertexCount == 0 || chunk.indexCount == 0) return
        // A texture index with no page silently skips the whole draw.
        val page = draw.skin.pages.getOrNull(chunk.textureIndex) ?: return
        val t = effectiveTransform(draw, parentTransform)
        val positions = project(draw, t)
        val colors = vertexColors(draw)
        // Indices form a triangle list: each step consumes three of them.
        var tri = 0
        while (tri < chunk.indexCount) {
            colorTriangle(draw, page, positions, colors, tri, obeyMask)
            tri += 3
        }
    }

    private fun stencilChunk(
        draw: ComposedDraw,
        parentTransform: FloatArray?,
        delta: Int,
    ) {
        val chunk = draw.chunk
        if (chunk.vertexCount == 0 || chunk.indexCount == 0) return
        // Stenciling also samples the texture, so mask coverage follows texture alpha rather than
        // the triangle's outline alone.
        val page = draw.skin.pages.getOrNull(chunk.textureIndex) ?: return
        val positions = project(draw, effectiveTransform(draw, parentTransform))
        var tri = 0
        while (tri < chunk.indexCount) {
            stencilTriangle(draw, page, positions, tri, delta)
            tri += 3
        }
    }

    private fun effectiveTransform(
        draw: ComposedDraw,
        parentTransform: FloatArray?,
    ): FloatArray =
        if (parentTransform == null) {
            draw.transform
        } else {
            affineMultiply(parentTransform, draw.transform)
        }

    /** Projects the chunk's vertices through [t] into output-pixel coordinates. */
    private fun project(
        draw: ComposedDraw,
        t: FloatArray,
    ): DoubleArray {
        val chunk = draw.chunk
        val out = DoubleArray(chunk.vertexCount * 2)
        for (v in 0 until chunk.vertexCount) {
            // Reads source positions by absolute vertex (startVertex + v), but writes them
            // chunk-local, so triangle indices address this array relative to the chunk.
            val base = 2 * (chunk.startVertex + v)
            val ux = draw.skin.positions[base].toDouble()
            val uy = draw.skin.positions[base + 1].toDouble()
            // t is read as a 2×3 affine matrix: [0] [1] [2] produce x and [3] [4] [5] produce y.
            val wx = t[0] * ux + t[1] * uy + t[2]
            val wy = t[3] * ux + t[4] * uy + t[5]
            // World Y grows upward from bottomY while pixel rows grow downward. With originX 10,
            // scaleX 2, wx 15 the pixel x is 10; with bottomY 100, scaleY 2, wy 90 the pixel y is
            // 20.
            out[2 * v] = (wx - originX) * scaleX
            out[2 * v + 1] = (bottomY - wy) * scaleY
        }
        return out
    }

    /**
     * Each vertex colour is the draw's multiplicative tint, times an RGB palette entry with stride
     * 3 when its slot is non-zero. Slot 2 reads palette[6..8], and slot 0 means untinted. Alpha
     * always comes from the tint alone.
     */
    private fun vertexColors(draw: ComposedDraw): FloatArray {
        val chunk = draw.chunk
        val mult = draw.multiplicative
        val palette = draw.palette
        val out = FloatArray(chunk.vertexCount * 4)
        for (v in 0 until chunk.vertexCount) {
            val slot = draw.skin.colorSlots[chunk.startVertex + v]
            val o = 4 * v
            if (slot != 0) {
                out[o] = mult[0] * palette[3 * slot]
                out[o + 1] = mult[1] * palette[3 * slot + 1]
                out[o + 2] = mult[2] * palette[3 * slot + 2]
            } else {
                out[o] = mult[0]
                out[o + 1] = mult[1]
                out[o + 2] = mult[2]
            }
            out[o + 3] = mult[3]
        }
        return out
    }

    /** Rasterizes triangle [tri] of [draw] into the color buffer, shading each covered pixel and
     * blending it source-over. */
    private fun colorTriangle(
        draw: ComposedDraw,
        page: ComposedPage,
        positions: DoubleArray,
        colors: FloatArray,
        tri: Int,
        obeyMask: Boolean,
    ) {
        val chunk = draw.chunk
        // Indices are chunk-local, matching the projected positions and the uv reads offset by
        // startVertex.
        val i0 = draw.skin.indices[chunk.startIndex + tri]
        val i1 = draw.skin.indices[chunk.startIndex + tri + 1]
        val i2 = draw.skin.indices[chunk.startIndex + tri + 2]
        val x0 = positions[2 * i0]; val y0 = positions[2 * i0 + 1]
        val x1 = positions[2 * i1]; val y1 = positions[2 * i1 + 1]
        val x2 = positions[2 * i2]; val y2 = positions[2 * i2 + 1]
        // Twice the signed area: its sign gives the winding, and a zero area (degenerate triangle)
        // draws nothing.
        val area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)
        if (area == 0.0) return
        // The bounding box is clipped to the frame; a triangle wholly off-screen gives an empty
        // range, so the loops do not run.
        val minX = max(floor(min(x0, min(x1, x2))).toInt(), 0)
        val maxX = min(ceil(max(x0, max(x1, x2))).toInt(), width - 1)
        val minY = max(floor(min(y0, min(y1, y2))).toInt(), 0)
        val maxY = min(ceil(max(y0, max(y1, y2))).toInt(), height - 1)
        val uvBase = 2 * chunk.startVertex
        val u0 = draw.skin.uv[uvBase + 2 * i0].toDouble()
        val v0 = draw.skin.uv[uvBase + 2 * i0 + 1].toDouble()
        val u1 = draw.skin.uv[uvBase + 2 * i1].toDouble()
        val v1 = draw.skin.uv[uvBase + 2 * i1 + 1].toDouble()
        val u2 = draw.skin.uv[uvBase + 2 * i2].toDouble()
        val v2 = draw.skin.uv[uvBase + 2 * i2 + 1].toDouble()
        for (py in minY..maxY) {
            val cy = py + 0.5
            for (px in minX..maxX) {
                val cx = px + 0.5
                val e0 = (x1 - x0) * (cy - y0) - (cx - x0) * (y1 - y0)
                val e1 = (x2 - x1) * (cy - y1) - (cx - x1) * (y2 - y1)
                val e2 = (x0 - x2) * (cy - y2) - (cx - x2) * (y0 - y2)
                // Edge functions are evaluated at pixel centres, and the accepted sign follows the
                // winding so both orientations fill. Edges are inclusive, so a pixel centre on an
                // edge shared by two triangles is shaded by both.
                val inside = if (area > 0) e0 >= 0 && e1 >= 0 && e2 >= 0 else e0 <= 0 && e1 <= 0 && e2 <= 0
                if (!inside) continue
                val idx = py * width + px
                if (obeyMask && stencil[idx] != mask) continue
                // Barycentric weights: each edge function, divided by the area, weights the vertex
                // opposite that edge; at vertex 0, e1 equals area, so w0 is 1.
                val w0 = e1 / area
                val w1 = e2 / area
                val w2 = e0 / area
                sample(page, w0 * u0 + w1 * u1 + w2 * u2, w0 * v0 + w1 * v1 + w2 * v2)
                // Rejects the pixel before tinting, so additive alpha cannot make a nearly clear
                // texel visible.
                if (sampleA < 0.01) continue // skip near-transparent texels
                var r = sampleR * (w0 * colors[4 * i0] + w1 * colors[4 * i1] + w2 * colors[4 * i2]) + draw.additive[0]
                var g = sampleG * (w0 * colors[4 * i0 + 1] + w1 * colors[4 * i1 + 1] + w2 * colors[4 * i2 + 1]) + draw.additive[1]
                var b = sampleB * (w0 * colors[4 * i0 + 2] + w1 * colors[4 * i1 + 2] + w2 * colors[4 * i2 + 2]) + draw.additive[2]
                var a = sampleA * (w0 * colors[4 * i0 + 3] + w1 * colors[4 * i1 + 3] + w2 * colors[4 * i2 + 3]) + draw.additive[3]
                // Treated as a 4×5 matrix: entries 0–15 are a row-major 4×4 on RGBA, and 16–19 are
                // offsets for each output channel. It works on the unclamped tinted values.
                draw.colorMatrix?.let { cm ->
                    val nr = r * cm[0] + g * cm[1] + b * cm[2] + a * cm[3] + cm[16]
                    val ng = r * cm[4] + g * cm[5] + b * cm[6] + a * cm[7] + cm[17]
                    val nb = r * cm[8] + g * cm[9] + b * cm[10] + a * cm[11] + cm[18]
                    val na = r * cm[12] + g * cm[13] + b * cm[14] + a * cm[15] + cm[19]
                    r = nr; g = ng; b = nb; a = na
                }
                // Values are clamped only after the colour matrix.
                blend(idx, r.coerceIn(0.0, 1.0), g.coerceIn(0.0, 1.0), b.coerceIn(0.0, 1.0), a.coerceIn(0.0, 1.0))
            }
        }
    }

    /** Stencils triangle [tri]: covered pixels (texel alpha ≥ 0.1) step the counter by [delta]. */
    private fun stencilTriangle(
        draw: ComposedDraw,
        page: ComposedPage,
        positions: DoubleArray,
        tri: Int,
        delta: Int,
    ) {
        val chunk = draw.chunk
        val i0 = draw.skin.indices[chunk.startIndex + tri]
        val i1 = draw.skin.indices[chunk.startIndex + tri + 1]
        val i2 = draw.skin.indices[chunk.startIndex + tri + 2]
        val x0 = positions[2 * i0]; val y0 = positions[2 * i0 + 1]
        val x1 = positions[2 * i1]; val y1 = positions[2 * i1 + 1]
        val x2 = positions[2 * i2]; val y2 = positions[2 * i2 + 1]
        val area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)
        if (area == 0.0) return
        val minX = max(floor(min(x0, min(x1, x2))).toInt(), 0)
        val maxX = min(ceil(max(x0, max(x1, x2))).toInt(), width - 1)
        val minY = max(floor(min(y0, min(y1, y2))).toInt(), 0)
        val maxY = min(ceil(max(y0, max(y1, y2))).toInt(), height - 1)
        val uvBase = 2 * chunk.startVertex
        val u0 = draw.skin.uv[uvBase + 2 * i0].toDouble()
        val v0 = draw.skin.uv[uvBase + 2 * i0 + 1].toDouble()
        val u1 = draw.skin.uv[uvBase + 2 * i1].toDouble()
        val v1 = draw.skin.uv[uvBase + 2 * i1 + 1].toDouble()
        val u2 = draw.skin.uv[uvBase + 2 * i2].toDouble()
        val v2 = draw.skin.uv[uvBase + 2 * i2 + 1].toDouble()
        for (py in minY..maxY) {
            val cy = py + 0.5
            for (px in minX..maxX) {
                val cx = px + 0.5
                val e0 = (x1 - x0) * (cy - y0) - (cx - x0) * (y1 - y0)
                val e1 = (x2 - x1) * (cy - y1) - (cx - x1) * (y2 - y1)
                val e2 = (x0 - x2) * (cy - y2) - (cx - x2) * (y0 - y2)
                val inside = if (area > 0) e0 >= 0 && e1 >= 0 && e2 >= 0 else e0 <= 0 && e1 <= 0 && e2 <= 0
                if (!inside) continue
                val w0 = e1 / area
                val w1 = e2 / area
                val w2 = e0 / area
                sample(page, w0 * u0 + w1 * u1 + w2 * u2, w0 * v0 + w1 * v1 + w2 * v2)
                // A higher threshold than the 0.01 used for colour draws, so faint texels can be
                // drawn without counting as mask coverage.
                if (sampleA < 0.1) continue // stencil alpha threshold
                val idx = py * width + px
                // Clamping means a decrement at 0 stays 0, and an increment at 255 is lost.
                stencil[idx] = (stencil[idx] + delta).coerceIn(0, 255)
            }
        }
    }

    /** Bilinear 4-tap sample of [page] at normalized coordinates (u0, v0), written into the sample fields. */
    private fun sample(page: ComposedPage, u0: Double, v0: Double) {
        // The −0.5 puts texel centres on integer positions. On a page 4 wide, u = 0.5 gives px =
        // 1.5, which mixes texels 1 and 2 equally.
        val px = u0 * page.width - 0.5
        val py = v0 * page.height - 0.5
        val x0 = floor(px).toInt()
        val y0 = floor(py).toInt()
        val fx = px - x0
        val fy = py - y0
        val p00 = texel(page, x0, y0)
        val p10 = texel(page, x0 + 1, y0)
        val p01 = texel(page, x0, y0 + 1)
        val p11 = texel(page, x0 + 1, y0 + 1)
        sampleR = lerpChannel(p00, p10, p01, p11, 16, fx, fy)
        sampleG = lerpChannel(p00, p10, p01, p11, 8, fx, fy)
        sampleB = lerpChannel(p00, p10, p01, p11, 0, fx, fy)
        sampleA = lerpChannel(p00, p10, p01, p11, 24, fx, fy)
    }

    /** Clamp-to-edge texel fetch. */
    private fun texel(
        page: ComposedPage,
        x: Int,
        y: Int,
    ): Int {
        // Clamping repeats border texels, for neighbour taps at the edge and for UVs outside 0..1.
        val cx = x.coerceIn(0, page.width - 1)
        val cy = y.coerceIn(0, page.height - 1)
        return page.pixels[cy * page.width + cx]
    }

    private fun lerpChannel(
        p00: Int,
        p10: Int,
        p01: Int,
        p11: Int,
        shift: Int,
        fx: Double,
        fy: Double,
    ): Double {
        // Texels are read as packed ARGB: alpha in bits 24–31, red 16–23, green 8–15, blue 0–7.
        val c00 = (p00 ushr shift) and 0xFF
        val c10 = (p10 ushr shift) and 0xFF
        val c01 = (p01 ushr shift) and 0xFF
        val c11 = (p11 ushr shift) and 0xFF
        val top = c00 + (c10 - c00) * fx
        val bottom = c01 + (c11 - c01) * fx
        // Interpolates horizontally on both rows, then vertically, and scales the result to 0..1.
        return (top + (bottom - top) * fy) / 255.0
    }

    /** Source-over blend of a straight-alpha source into pixel [idx]; alpha accumulates as a coverage
     * union. */
    private fun blend(
        idx: Int,
        r: Double,
        g: Double,
        b: Double,
        a: Double,
    ) {
        val o = idx * 4
        val da = color[o + 3].toDouble()
        val sa = 1.0 - a
        // Output alpha is a + da(1 − a). Colours are combined as premultiplied values and divided
        // by that alpha to return to straight alpha.
        val oa = a + da * sa
        // Both source and destination are transparent: the pixel is left as it is, which also
        // avoids dividing by zero.
        if (oa == 0.0) return
        color[o] = ((r * a + color[o] * da * sa) / oa).toFloat()
        color[o + 1] = ((g * a + color[o + 1] * da * sa) / oa).toFloat()
        color[o + 2] = ((b * a + color[o + 2] * da * sa) / oa).toFloat()
        // Algebraically equal to oa. For a = 0.5 over an opaque pixel, alpha stays 1 and the
        // colour moves halfway toward the source.
        color[o + 3] = (a * (1.0 - da) + da).toFloat()
    }
}
