/*
 * Draws a drawable resource as a Material 3 icon of a fixed square size, tinted with the theme's
 * content color unless another tint is given.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun AppIcon(
    icon: DrawableResource,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    tint: Color = AppTheme.colors.content,
) {
    // Zero or negative sizes such as 0.dp throw IllegalArgumentException during composition
    // instead of laying out an invisible icon.
    require(size > 0.dp) { "AppIcon size must be strictly positive but was $size" }
    Icon(
        painter = painterResource(icon),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}
