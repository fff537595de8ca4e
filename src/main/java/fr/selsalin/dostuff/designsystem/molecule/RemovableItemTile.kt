/*
 * Draws a fixed-size square tile with an item's image centred and a small close button pinned to
 * its top-right corner, all inside a tooltip showing the item name. Removal is left to the caller:
 * the button only invokes onRemove, and enabled affects only that button, not the tile.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Dimension d'une tuile "objet retiré". */
val RemovableItemTileSize: Dp = 64.dp

/** Tuile d'un objet banni, avec une croix pour le retirer de la liste. */
@Composable
fun RemovableItemTile(
  name: String,
  icon: ByteArray?,
  onRemove: () -> Unit,
  enabled: Boolean = true,
) {
  AppTooltip(text = name) {
    // Clip comes before background so the fill follows the small shape's corners, and the border
    // reuses that shape to match.
    Box(
      modifier = Modifier
        .size(RemovableItemTileSize)
        .clip(AppTheme.shapes.small)
        .background(AppTheme.colors.surface)
        .border(1.dp, AppTheme.colors.outlineVariant, AppTheme.shapes.small),
      contentAlignment = Alignment.Center,
    ) {
      // At 46 dp inside the 64 dp box the image leaves a 9 dp margin per side, so the 22 dp button
      // overlaps its corner.
      AppGameImage(bytes = icon, contentDescription = name, size = 46.dp)
      // Declared after the image so it draws on top, and its elevated background keeps the cross
      // readable over the picture.
      AppIconButton(
        icon = AppIcons.close,
        contentDescription = "Retirer $name des objets bannis",
        onClick = onRemove,
        enabled = enabled,
        iconSize = 12.dp,
        size = 22.dp,
        modifier = Modifier
          .align(Alignment.TopEnd)
          .background(AppTheme.colors.surfaceElevated, AppTheme.shapes.small),
      )
    }
  }
}
