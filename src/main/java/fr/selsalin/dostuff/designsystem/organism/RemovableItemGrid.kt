package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.molecule.RemovableItemTile
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Grille des objets retirables, dans l'ordre de [items] : une tuile par objet, qui passent à la
 * ligne quand la largeur manque. La croix d'une tuile envoie son id à [onRemove].
 */
@Composable
fun RemovableItemGrid(
    items: List<RemovableItemEntry>,
    onRemove: (id: Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        items.forEach { item ->
            key(item.id) {
                RemovableItemTile(item.name, item.icon, onRemove = { onRemove(item.id) }, enabled = enabled)
            }
        }
    }
}
