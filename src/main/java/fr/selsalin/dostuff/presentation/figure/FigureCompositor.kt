package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asComposeImageBitmap

import fr.selsalin.dostuff.domain.model.figure.Figure

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Prepares figures and rasterizes their frames into bitmaps.
 * Stateless: everything derives from [prepare]'s snapshot.
 */
@StabilityInferred(parameters = 1)
class FigureCompositor {
    /**
     * Resolves a figure into its renderable state.
     *
     * @param figure The prepared figure.
     * @return The renderable snapshot.
     */
    fun prepare(figure: Figure): ComposedFigure = SceneBuilder(figure).build()

    /**
     * Rasterizes one frame of a prepared scene at [scale] device pixels per world unit onto a fresh bitmap.
     *
     * @param composed The prepared scene.
     * @param frameIndex The frame number, repeating within the figure's frames.
     * @param scale The device pixels per world unit.
     * @return The frame's ready-to-draw bitmap, sized to its content's extent.
     */
    fun render(
        composed: ComposedFigure,
        frameIndex: Int,
        scale: Float,
    ): ImageBitmap {
        // Bounds that aren't finite fall back to a one-unit extent, so the bitmap is still at
        // least 2×2.
        val extent = worldExtent(composed.bounds)
        // For example, an extent of 10.3 at scale 4 gives 41.2, which rounds up to 42 pixels.
        val width = evenDimension(extent[0] * scale)
        val height = evenDimension(extent[1] * scale)
        // This test is false for NaN and infinities, and the origin then falls back to 0.
        val finite = abs(composed.bounds.xMin) <= Double.MAX_VALUE
        // The per-axis scale maps the extent exactly onto the rounded dimensions, so 10.3 units
        // over 42 pixels draw at about 4.08 rather than 4.
        val rasterizer =
            FrameRasterizer(
                width = width,
                height = height,
                originX = if (finite) composed.bounds.xMin else 0.0,
                bottomY = if (finite) composed.bounds.yMax else 0.0,
                scaleX = width / extent[0],
                scaleY = height / extent[1],
            )
        renderEntries(rasterizer, composed, frameIndex, null)
        return toImage(rasterizer.toBytes(), width, height)
    }

    /**
     * Draws one tick's entries, recursing into carried figures at the same tick.
     *
     * @param rasterizer The frame being rasterized.
     * @param composed The figure whose frame is drawn.
     * @param tick The frame number, repeating within the figure's frames.
     * @param parentTransform The carrier's affine, null at the top level.
     */
    private fun renderEntries(
        rasterizer: FrameRasterizer,
        composed: ComposedFigure,
        tick: Int,
        parentTransform: FloatArray?,
    ) {
        // A figure with no frames draws nothing, which also avoids a modulo by zero.
        if (composed.frames.isEmpty()) return
        val length = composed.frames.size
        // The double modulo keeps negative ticks in range: tick -1 over 5 frames picks frame 4.
        val frame = composed.frames[((tick % length) + length) % length]
        var i = 0
        while (i < frame.size) {
            when (val entry = frame[i]) {
                is ComposedGroup -> rasterizer.renderGroup(entry, parentTransform)
                is ComposedCarried -> {
                    val world =
                        if (parentTransform == null) {
                            entry.transform
                        } else {
                            // The carried transform applies first and the carrier's second, so
                            // nesting composes outward to world space.
                            affineMultiply(parentTransform, entry.transform)
                        }
                    // A carried figure gets the same tick and wraps it by its own frame count.
                    renderEntries(rasterizer, entry.figure, tick, world)
                }
            }
            i++
        }
    }

    /**
     * The device pixels per world unit at which the content fits [size] on both axes.
     */
    fun fitScale(
        composed: ComposedFigure,
        size: Size,
    ): Float {
        val extent = worldExtent(composed.bounds)
        // The smaller ratio keeps both axes inside size. A zero extent gives an infinite or NaN
        // scale, which callers must reject.
        return min(size.width / extent[0], size.height / extent[1]).toFloat()
    }

    /**
     * Draws [image] centered in [size] at its own size.
     */
    fun blit(
        image: ImageBitmap,
        canvas: Canvas,
        size: Size,
    ) {
        // Rounding the offset keeps the bitmap on whole device pixels.
        val left = ((size.width - image.width) / 2f).roundToInt().toFloat()
        val top = ((size.height - image.height) / 2f).roundToInt().toFloat()
        canvas.drawImage(image, Offset(left, top), Paint())
    }

    /**
     * The content's world extent on both axes, or one unit each when the bounds aren't finite.
     */
    private fun worldExtent(bounds: ComposedBounds): DoubleArray =
        if (abs(bounds.xMin) <= Double.MAX_VALUE &&
            abs(bounds.yMin) <= Double.MAX_VALUE &&
            abs(bounds.xMax) <= Double.MAX_VALUE &&
            abs(bounds.yMax) <= Double.MAX_VALUE
        ) {
            doubleArrayOf(
                bounds.xMax - bounds.xMin,
                bounds.yMax - bounds.yMin,
            )
        } else {
            doubleArrayOf(1.0, 1.0)
        }

    /** The bitmap dimension for a world extent, rounded up to an even number and at least 2. */
    private fun evenDimension(extent: Double): Int = (ceil(extent / 2.0) * 2.0).toInt().coerceAtLeast(2)

    /**
     * Wraps the rasterizer's RGBA8888 unpremultiplied pixels into an image bitmap.
     */
    private fun toImage(
        bytes: ByteArray,
        width: Int,
        height: Int,
    ): ImageBitmap {
        val bitmap = Bitmap()
        // The bytes must hold width × height × 4 in RGBA8888 unpremultiplied order to match this
        // info.
        bitmap.allocPixels(ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL))
        bitmap.installPixels(bytes)
        bitmap.setImmutable()
        return bitmap.asComposeImageBitmap()
    }
}
