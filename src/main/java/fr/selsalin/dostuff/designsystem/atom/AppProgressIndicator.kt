package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * **AppProgressIndicator** (indicateur circulaire) — anneau de progression statique ou infini,
 * dessiné en arcs sur un Canvas (pas de Material 3 : composant 100 % custom).
 *
 * **Pour accessibilité :** parent (fond accessible, taille zone tactile si besoin) et wrap Semantics.
 *
 * @param progress fraction `0f..1f`, ou `null` pour l’animation en boucle.
 * @param diameter diamètre externe (DP strictement positif).
 * @param strokeWidth épaisseur de l’arc et du track (DP strictement positif).
 * @param color couleur de l’arc de progression.
 * @param trackColor couleur de la piste de fond.
 */
@Composable
fun AppProgressIndicator(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    diameter: Dp = 24.dp,
    strokeWidth: Dp = 2.5.dp,
    color: Color = AppTheme.colors.accent,
    trackColor: Color = AppTheme.colors.outline,
) {
    // require fails during composition with IllegalArgumentException.
    require(diameter > 0.dp) {
        "AppProgressIndicator diameter must be strictly positive but was $diameter"
    }
    require(strokeWidth > 0.dp) {
        "AppProgressIndicator strokeWidth must be strictly positive but was $strokeWidth"
    }

    // Only the indeterminate ring spins. A determinate arc always starts at the top, because -90°
    // points up in drawArc.
    val rotation = if (progress == null) rememberIndeterminateCycle(durationMillis = 1100) * 360f else 0f
    // The indeterminate ring shows a fixed 110° arc. A determinate sweep is clamped to 0°..360°.
    val sweepAngle = if (progress == null) 110f else progress.coerceIn(0f, 1f) * 360f

    Canvas(modifier = modifier.size(diameter)) {
        val strokePx = strokeWidth.toPx()
        val stroke = Stroke(width = strokePx, cap = StrokeCap.Round)
        // Décalage d'une demi-épaisseur pour que le trait reste dans les bornes du Canvas.
        val inset = strokePx / 2f
        val arcTopLeft = Offset(inset, inset)
        // The box shrinks by a full stroke so it stays centred. For example, 24 dp with a 2.5 dp
        // stroke gives a 21.5 dp box at 1.25 dp.
        val arcSize = Size(size.width - strokePx, size.height - strokePx)

        // The track is drawn first so the progress arc paints over it.
        drawArc(
            color = trackColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = stroke,
        )
        drawArc(
            color = color,
            startAngle = -90f + rotation,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = stroke,
        )
    }
}

/**
 * **AppLinearProgressIndicator** (barre de progression) — barre plate, statique ou infinie ;
 * largeur du parent (adaptation au conteneur).
 *
 * @param progress fraction `0f..1f`, ou `null` pour l’animation en boucle.
 * @param height épaisseur de la piste (DP strictement positif).
 * @param color couleur du remplissage.
 * @param trackColor couleur de la piste de fond.
 */
@Composable
fun AppLinearProgressIndicator(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    height: Dp = 4.dp,
    color: Color = AppTheme.colors.accent,
    trackColor: Color = AppTheme.colors.outline,
) {
    require(height > 0.dp) {
        "AppLinearProgressIndicator height must be strictly positive but was $height"
    }

    // In determinate mode the same value is the clamped fill fraction, so out-of-range progress
    // fills 0 % or 100 %.
    val cycle = if (progress == null) rememberIndeterminateCycle(durationMillis = 1200) else progress.coerceIn(0f, 1f)

    // The clip keeps the sliding segment inside the pill-shaped track. Without it, the segment
    // would draw past both ends.
    Canvas(
        modifier =
            modifier
                .fillMaxWidth()
                .height(height)
                .clip(CircleShape)
                .background(trackColor, CircleShape),
    ) {
        if (progress == null) {
            // Le segment glisse d'entièrement hors champ à gauche jusqu'à entièrement hors champ à droite.
            val blockWidth = size.width * 0.35f
            // The segment's left edge runs from -blockWidth to the full width. With a width of 100
            // px and a block of 35 px, cycle 0 gives -35 (hidden on the left) and cycle 1 gives
            // 100 (hidden on the right).
            val offset = (size.width + blockWidth) * cycle - blockWidth
            drawRect(
                color = color,
                topLeft = Offset(offset, 0f),
                size = Size(blockWidth, size.height),
            )
        } else {
            drawRect(
                color = color,
                topLeft = Offset.Zero,
                size = Size(size.width * cycle, size.height),
            )
        }
    }
}

/**
 * This is only called while progress is null, so the cycle restarts at 0 each time progress
 * becomes null again.
 */
@Composable
private fun rememberIndeterminateCycle(durationMillis: Int): Float {
    val transition = rememberInfiniteTransition(label = "AppProgressIndicator")
    val cycle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis, easing = LinearEasing)),
        label = "AppProgressCycle",
    )
    return cycle
}
