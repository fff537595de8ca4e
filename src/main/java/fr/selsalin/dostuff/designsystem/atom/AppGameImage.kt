package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/** Saturation à 0 : la silhouette ne conserve que sa luminance. */
private val Monochrome: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(0f) },
)

/**
 * Icone (ou logo) décodée depuis [bytes] quand ces octets sont présents, sinon le [placeholder]
 * du slot. La taille vient de [size] et [height] ; l'image est affichée en [ContentScale.Fit].
 *
 * Une icône absente n'est PAS une erreur (optionnelle, fallback silencieux) ; une icône présente
 * mais indécodable ramène donc aussi au placeholder.
 */
@Composable
fun AppGameImage(
    bytes: ByteArray? = null,
    contentDescription: String? = null,
    size: Dp,
    modifier: Modifier = Modifier,
    height: Dp = size,
    /** Teinte optionnelle appliquée au bitmap décodé ; prioritaire sur [desaturated]. */
    tint: Color? = null,
    /** Silhouette monochrome grisée. */
    desaturated: Boolean = false,
    placeholder: @Composable () -> Unit = {},
) {
    // Keyed on the array reference, because ByteArray equality is identity. A new array with the
    // same content decodes again, while changing the same array in place does not.
    val bitmap = remember(bytes) {
        if (bytes == null || bytes.isEmpty()) {
            null
        } else {
            // Bytes that fail to decode become null, which shows the placeholder instead of
            // throwing.
            runCatching { bytes.decodeToImageBitmap() }.getOrNull()
        }
    }
    val sized = modifier.size(size, height)
    // With a bitmap, the Image carries the description itself, and setting it on the Box too would
    // expose it twice. Only the placeholder case needs it on the Box.
    val finalModifier = if (bitmap != null || contentDescription == null) {
        sized
    } else {
        // Remembered so the semantics lambda, and therefore the modifier, stays equal across
        // recompositions while the description is unchanged.
        val contentDescriptionSemantics = remember(contentDescription) {
            { scope: SemanticsPropertyReceiver -> scope.contentDescription = contentDescription ?: "" }
        }
        sized.semantics(properties = contentDescriptionSemantics)
    }
    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap == null) {
            placeholder()
        } else {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = Modifier.size(size, height),
                contentScale = ContentScale.Fit,
                colorFilter = when {
                    // Tint takes priority. Desaturation only applies without a tint.
                    tint != null -> ColorFilter.tint(tint)
                    desaturated -> Monochrome
                    else -> null
                },
            )
        }
    }
}
