package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * Courbe de convergence de l'optimiseur : la meilleure valeur observée (trait plein) et la borne
 * de progression (trait en pointillés), l'écart entre les deux — l'espace restant — estompé.
 * L'une et l'autre reçoivent un tracé lissé (Fritsch-Carlson).
 *
 * Abscisses sur l'axe du temps, ordonnées par valeur, leur échelle couvrant les deux courbes.
 * Les listes sont alignées point à point (même longueur que [times]).
 * En deçà de deux points, ou si leurs tailles divergent, rien ne se dessine.
 *
 * Couche : DESIGN SYSTEM.
 *
 * @param times instants sur l'axe du temps (abscisses), dans l'ordre croissant.
 * @param best  meilleure valeur observée à chaque instant.
 * @param bound borne de progression à chaque instant.
 * @param bestColour couleur de la meilleure valeur.
 * @param boundColour couleur de la borne.
 */
@Composable
fun AppConvergenceCurve(
    times: List<Float>,
    best: List<Float>,
    bound: List<Float>,
    bestColour: Color,
    boundColour: Color,
    modifier: Modifier = Modifier,
) {
    // Fewer than two points give no segment, and mismatched sizes would index past the end of the
    // shorter list.
    if (times.size < 2 || best.size != times.size || bound.size != times.size) return
    Canvas(modifier) {
        val lo = (best + bound).min()
        val hi = (best + bound).max()
        // Flat data would divide by zero, so a range of 1 puts every point on the bottom edge.
        val range = if (hi - lo > 0f) hi - lo else 1f
        val tLo = times.first()
        val tRange = times.last() - tLo
        val safeTRange = if (tRange > 0f) tRange else 1f
        fun x(t: Float) = (t - tLo) / safeTRange * size.width
        // Canvas y grows downward, so lo maps to the bottom and hi to the top.
        fun y(v: Float) = size.height - (v - lo) / range * size.height
        val xs = times.map(::x)
        val bestYs = best.map(::y)
        val boundYs = bound.map(::y)

        val bestPath = monotonePath(xs, bestYs)
        val boundPath = monotonePath(xs, boundYs)

        // Espace restant : entre les deux courbes, refermé le long de la borne parcourue à rebours.
        val band = Path().apply {
            addPath(bestPath)
            // Walking the bound backwards closes the band without it crossing itself.
            for (i in xs.indices.reversed()) lineTo(xs[i], boundYs[i])
            close()
        }
        drawPath(band, color = bestColour, alpha = 0.10f)

        val boundStroke = BoundWidth.toPx()
        val dash = floatArrayOf(DashOn.toPx(), DashOff.toPx())
        drawPath(boundPath, color = boundColour, style = Stroke(boundStroke, pathEffect = PathEffect.dashPathEffect(dash)))
        drawPath(bestPath, color = bestColour, style = Stroke(BestWidth.toPx()))
    }
}

/**
 * Trace une interpolation de Hermite cubique monotone par-dessus les points (xs, ys), qui passe
 * sans dépassement (Fritsch-Carlson) : les portions plates restent plates et les montées glissent
 * vers chaque sommet sans coude. Suppose `xs` strictement croissant et `xs.size == ys.size >= 2`.
 */
private fun monotonePath(xs: List<Float>, ys: List<Float>): Path {
    val n = xs.size
    // Pentes de chaque segment.
    val delta = FloatArray(n - 1) { i ->
        val dx = xs[i + 1] - xs[i]
        // Equal abscissas would give an infinite or NaN slope, and zero keeps the curve flat
        // there.
        if (dx == 0f) 0f else (ys[i + 1] - ys[i]) / dx
    }
    // Tangentes initiales, moyennes des pentes adjacentes ; extrémités sur leur pente de bord.
    val m = FloatArray(n) { i ->
        when (i) {
            0 -> delta.first()
            n - 1 -> delta.last()
            else -> (delta[i - 1] + delta[i]) / 2f
        }
    }
    // Contrainte de monotonie : segments plats à tangentes nulles, sinon (a, b) ramené dans le cercle de rayon 3.
    for (i in delta.indices) {
        when {
            // Both ends of a flat segment get zero tangents, so the curve cannot overshoot it.
            delta[i] == 0f -> { m[i] = 0f; m[i + 1] = 0f }
            else -> {
                val a = m[i] / delta[i]
                val b = m[i + 1] / delta[i]
                val r = a * a + b * b
                // Example: a = b = 3 gives r = 18, so t ≈ 0.707 scales both to about 2.12 and r
                // becomes 9.
                if (r > 9f) {
                    val t = sqrt(9f / r)
                    m[i] = t * a * delta[i]
                    m[i + 1] = t * b * delta[i]
                }
            }
        }
    }
    return Path().apply {
        moveTo(xs.first(), ys.first())
        for (i in 0 until n - 1) {
            // A Hermite tangent becomes a Bézier control point one third of the segment width
            // away.
            val h = (xs[i + 1] - xs[i]) / 3f
            cubicTo(
                xs[i] + h, ys[i] + m[i] * h,
                xs[i + 1] - h, ys[i + 1] - m[i + 1] * h,
                xs[i + 1], ys[i + 1],
            )
        }
    }
}

private val BestWidth = 2.5.dp
private val BoundWidth = 2.dp
private val DashOn = 5.dp
private val DashOff = 4.dp
