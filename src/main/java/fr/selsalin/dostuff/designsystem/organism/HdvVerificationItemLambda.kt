/*
 * Draws one row of a lazy list for a given index: an icon, the item's name and reason stacked in a
 * column, and a follow button. The class itself is the composable item lambda, taking the
 * LazyItemScope and the index. It looks up the item in items, checks followedIds to mark it
 * followed, and hands the row's item to onFollow on click.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Une ligne : pictogramme, nom + motif, bouton "suivre" (désactivé
 * quand l'objet est déjà suivi).
 */
internal class HdvVerificationItemLambda(
    private val items: List<HdvVerificationItem>,
    private val followedIds: Set<String>,
    private val onFollow: (HdvVerificationItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Throws IndexOutOfBoundsException if index is outside items, so the list's item count
        // must match items.size.
        val item = items[index]
        // Membership uses the id's string form, so followedIds must hold toString() values; for
        // example, id 42 matches "42".
        val followed = item.itemId.toString() in followedIds
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppGameImage(bytes = item.icon, contentDescription = null, size = AppTheme.spacing.huge)
            // weight(1f) gives the text all width left by the image and button, so long text
            // cannot push the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    item.name,
                    style = AppTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                AppText(
                    item.reason,
                    color = AppTheme.colors.contentMuted,
                    style = AppTheme.typography.bodySmall,
                )
            }
            // A followed item shows a check and is disabled, so onFollow fires only for items not
            // yet followed. The remember keyed on onFollow and item keeps one click lambda across
            // recompositions until either changes.
            AppIconButton(
                icon = if (followed) AppIcons.check else AppIcons.add,
                contentDescription = if (followed) {
                    "${item.name} déjà suivi"
                } else {
                    "Suivre ${item.name}"
                },
                onClick = remember(onFollow, item) { { onFollow(item) } },
                enabled = !followed,
            )
        }
    }
}
