/*
 * Wraps Material Text so that app text starts from the app typography and settles its colour in
 * one place.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Texte du design system : [style] de la typographie de l'app (bodyMedium par défaut) et couleur
 * du contenu courant quand [color] n'est pas précisée.
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTheme.typography.bodyMedium,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
    fontWeight: FontWeight? = null,
    softWrap: Boolean = true,
) {
    // Colour falls back in three steps. An explicit color wins; otherwise the style's own colour
    // is used; otherwise the surrounding LocalContentColor applies. A style with no colour, given
    // no color, therefore takes the content colour of its parent. A null textAlign becomes
    // Unspecified, and a null fontWeight leaves the style's weight in place.
    Text(
        text = text,
        modifier = modifier,
        color = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } },
        style = style,
        maxLines = maxLines,
        overflow = overflow,
        textAlign = textAlign ?: TextAlign.Unspecified,
        fontWeight = fontWeight,
        softWrap = softWrap,
    )
}
