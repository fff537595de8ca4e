package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Shares rendered figure frames between every preview of a figure.
 *
 * Frames are keyed by the prepared figure, the frame position and the scale. Beyond [maxFrames] the figure
 * renders uncached; within it frames are LRU-evicted against a byte budget. A zoom or window change keys a
 * fresh set — the stale frames age out rather than being flushed.
 */
@StabilityInferred(parameters = 0)
class FigureFrameCache(
    private val compositor: FigureCompositor = FigureCompositor(),
    private val budgetBytes: Long = 192L * 1024 * 1024,
) {
    /**
     * The true flag sets access order, so iteration runs least recently used first, which the
     * eviction loop relies on. Reads reorder the map too, so they also take the lock.
     */
    private val entries = LinkedHashMap<FrameKey, ImageBitmap>(64, 0.75f, true)
    private var storedBytes = 0L
    private val lock = Any()

    /**
     * Rasterizes or reuses [composed] at [frameIndex], then blits it centered into [size].
     */
    fun draw(
        composed: ComposedFigure,
        frameIndex: Int,
        canvas: Canvas,
        size: Size,
    ) {
        val scale = compositor.fitScale(composed, size)
        // A zero, infinite or NaN scale from degenerate bounds draws nothing.
        if (!scale.isFinite() || scale <= 0f) return
        compositor.blit(frame(composed, frameIndex, scale), canvas, size)
    }

    /**
     * The frame for [frameIndex], rasterized once at [scale] and reused while it stays cached.
     */
    fun frame(
        composed: ComposedFigure,
        frameIndex: Int,
        scale: Float,
    ): ImageBitmap {
        val count = composed.frameCount
        if (count <= 0 || count > maxFrames) return compositor.render(composed, frameIndex, scale)
        // Negative indices wrap, so -1 and count - 1 share one entry.
        val position = ((frameIndex % count) + count) % count
        val key = FrameKey(composed, position, scale)
        // Rendering runs outside the lock, so two callers may render the same frame, and store
        // absorbs the duplicate.
        synchronized(lock) { entries[key] }?.let { return it }
        val rendered = compositor.render(composed, position, scale)
        val frameBytes = bytesOf(rendered)
        // A full cycle worth more than half the budget would evict most of the working set — too big to
        // cache, so it renders per call, the same fallback as a too-long frame cycle.
        if (frameBytes * count > budgetBytes / 2) return rendered
        synchronized(lock) { store(key, rendered, frameBytes) }
        return rendered
    }

    /**
     * Stores a rendered frame, evicting until the budget holds. A racing insert overwrites cleanly: the old
     * value's bytes are charged out before the new are charged in, so `storedBytes` can't drift.
     */
    private fun store(
        key: FrameKey,
        rendered: ImageBitmap,
        frameBytes: Long,
    ) {
        val previous = entries.put(key, rendered)
        storedBytes += frameBytes
        if (previous != null) storedBytes -= bytesOf(previous)
        val eldest = entries.values.iterator()
        // Eviction runs eldest first. With the default 192 MiB budget, a 512 × 512 frame costs 1
        // MiB.
        while (storedBytes > budgetBytes && eldest.hasNext()) {
            storedBytes -= bytesOf(eldest.next())
            eldest.remove()
        }
    }

    /** RGBA8888 footprint of a frame, returned as `Long` to share units with the budget. */
    private fun bytesOf(image: ImageBitmap): Long = image.width.toLong() * image.height * 4L

    /**
     * ComposedFigure has no equals override, so a re-prepared figure keys a fresh set. The scale
     * must also match exactly.
     */
    private data class FrameKey(
        val composed: ComposedFigure,
        val position: Int,
        val scale: Float,
    )

    companion object {
        /** Past this many frames a cycle is too long to retain, so it renders per call. */
        private const val maxFrames = 64

        /**
         * A single shared instance makes every preview draw against one budget.
         */
        val shared = FigureFrameCache()
    }
}
