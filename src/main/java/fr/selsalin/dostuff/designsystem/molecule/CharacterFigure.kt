package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Hauteur par défaut de la figure. */
private val CharacterFigureHeight = 338.dp

/**
 * Affiche l'animation si elle est fournie, sinon la figure (ou le placeholder en son absence),
 * avec l'emblème en surimpression dans le coin supérieur droit.
 */
@Composable
fun CharacterFigure(
    figure: ByteArray?,
    emblem: ByteArray?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    height: Dp = CharacterFigureHeight,
    placeholder: @Composable () -> Unit = {},
    animation: (@Composable () -> Unit)? = null,
) {
    // La largeur suit un ratio fixe de la hauteur.
    val width = height * 0.795f
    // The fixed size gives the placeholder and the animation the same footprint as the figure.
    Box(
        modifier = modifier
            .width(width)
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // Animation wins over the figure, so figure bytes are ignored while an animation is
            // supplied.
            animation != null -> animation()
            // Crossfade compares states with equals, which for ByteArray is identity, so a fresh
            // array with identical bytes still triggers a fade.
            figure == null -> placeholder()
            else -> Crossfade(
                targetState = figure,
                animationSpec = tween(
                    durationMillis = AppTheme.motion.normalMillis,
                    easing = AppTheme.motion.standardEasing,
                ),
                label = "CharacterFigure",
            ) { bytes ->
                AppGameImage(
                    bytes = bytes,
                    contentDescription = contentDescription,
                    size = width,
                    height = height,
                )
            }
        }
        // L'emblème n'apparaît que si une figure ou une animation est affichée.
        if (emblem != null && (animation != null || figure != null)) {
            // Drawn after the main content so the Box stacks it on top. With the default height,
            // 338 × 0.795 ≈ 268.7dp wide, so the emblem is about 67.2dp.
            AppGameImage(
                bytes = emblem,
                contentDescription = null,
                size = width / 4,
                modifier = Modifier.align(Alignment.TopEnd).alpha(0.55f),
            )
        }
    }
}
