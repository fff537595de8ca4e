/*
 * Plays a figure as a looping animation: the figure is first prepared by a FigureCompositor on a
 * background dispatcher, the fallback is shown while no prepared scene with frames exists, and
 * then a frame clock picks the frame index that the shared FigureFrameCache draws onto the canvas.
 */
package fr.selsalin.dostuff.presentation.figure

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import fr.selsalin.dostuff.domain.model.figure.Figure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Loops a figure's frames on a canvas, compositing them in the background; shows [fallback] until ready. */
@Composable
fun AnimatedFigure(
    figure: Figure?,
    modifier: Modifier = Modifier,
    fallback: @Composable () -> Unit,
) {
    val compositor = remember { FigureCompositor() }
    // Preparation reruns whenever figure changes; a null figure produces null, so the fallback
    // shows.
    val scene by produceState<ComposedFigure?>(null, figure) {
        value = figure?.let { withContext(Dispatchers.Default) { compositor.prepare(it) } }
    }
    val composed = scene
    if (composed == null || composed.frameCount == 0) {
        Box(modifier, contentAlignment = Alignment.TopStart) { fallback() }
        return
    }

    // Keyed on the scene so a new scene restarts at frame 0.
    val frame = remember(composed) { mutableIntStateOf(0) }
    LaunchedEffect(composed) {
        // A rate of 25 gives 40,000,000 ns per frame; coercion avoids division by zero.
        val frameNanos = 1_000_000_000L / composed.frameRate.coerceAtLeast(1)
        // Negative means unset; the first frame's timestamp becomes time zero.
        var origin = -1L
        while (isActive) {
            infiniteAnimationFrameNanos { nanos ->
                if (origin < 0) origin = nanos
                // After 100 ms at 40 ms per frame this yields 2, wrapped by frameCount.
                frame.intValue = (((nanos - origin) / frameNanos) % composed.frameCount).toInt()
            }
        }
    }
    Canvas(modifier) {
        FigureFrameCache.shared.draw(composed, frame.intValue, drawContext.canvas, size)
    }
}

private suspend fun <R> infiniteAnimationFrameNanos(onFrame: (Long) -> R): R {
    // When the context carries a policy, the endless frame wait is handed to it.
    val policy = currentCoroutineContext()[InfiniteAnimationPolicy.Key]
    return if (policy != null) {
        policy.onInfiniteOperation { withFrameNanos(onFrame) }
    } else {
        withFrameNanos(onFrame)
    }
}
