package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextButton
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Menu de sélection des types de ressources. Toutes les actions passent par des lambdas : le
 * picker ne connaît ni le ViewModel ni le dépôt.
 *
 * @param options les types proposés dans la liste.
 * @param selectedIds ids retenus · `null` = tout est actif (pas de filtre).
 * @param onToggle bascule l'activation d'un type.
 * @param onSelectAll coche tout.
 * @param onSelectNone décoche tout.
 *
 * Le placement du picker est la responsabilité de l'appelant.
 */
@Composable
fun ResourceTypePicker(
    options: List<ResourceTypeOption>,
    selectedIds: Set<Int>?,
    onToggle: (Int) -> Unit,
    onSelectAll: () -> Unit,
    onSelectNone: () -> Unit,
    modifier: Modifier = Modifier,
    emptyMessage: String = "Aucune ressource en local.",
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // `null` = tout est inclus (pas de filtre) : on compte alors toutes les options.
    val activeCount = selectedIds?.size ?: options.size

    AppSurface(
        modifier = modifier.width(300.dp),
        color = colors.surfaceElevated,
        shape = AppTheme.shapes.large,
        borderColor = colors.outline,
        elevation = AppTheme.elevation.overlay,
    ) {
        Column {
            // Actions de masse — discrètes, en haut.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.small, vertical = spacing.extraSmall),
                horizontalArrangement = Arrangement.spacedBy(spacing.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both bulk actions are disabled when there are no options, so they never fire on
                // an empty list.
                AppTextButton(
                    text = "Tout sélectionner",
                    onClick = onSelectAll,
                    enabled = options.isNotEmpty(),
                )
                AppTextButton(
                    text = "Tout désélectionner",
                    onClick = onSelectNone,
                    enabled = options.isNotEmpty(),
                )
            }

            // This divider is always drawn, even for the empty message, to separate the bulk
            // actions from the content.
            AppDivider(color = colors.outlineVariant)

            // With no options, only the message is shown: no list, no scrollbar and no counter.
            if (options.isEmpty()) {
                AppText(
                    text = emptyMessage,
                    modifier = Modifier.padding(spacing.medium),
                    style = AppTheme.typography.bodySmall,
                    color = colors.contentMuted,
                )
            } else {
                // LazyColumn + barre de défilement : scrollVeil signale les débordements.
                val listState = rememberLazyListState()
                // The Box shares the list's 320 dp cap; the scrollbar's layer matches the Box, so
                // its `fillMaxHeight` follows the list's height.
                Box(modifier = Modifier.heightIn(max = 320.dp)) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .heightIn(max = 320.dp)
                            .padding(horizontal = spacing.extraSmall)
                            .scrollVeil(listState),
                    ) {
                        // Keys come from `id`, so ids must be unique within `options`: Compose
                        // rejects duplicate keys in a lazy list. A stable key also keeps each
                        // row's state and the `toggle` lambda attached to its type when the list
                        // reorders.
                        items(options, key = { it.id }) { item ->
                            val checked = selectedIds == null || item.id in selectedIds
                            // `remember(onToggle, item)` : le lambda par ligne n'est pas recréé à
                            // chaque recomposition.
                            val toggle = remember(onToggle, item) { { onToggle(item.id) } }
                            // `checked` treats a null `selectedIds` as every row ticked, matching
                            // the "no filter" meaning of null.
                            CheckableRow(
                                label = item.name,
                                selected = checked,
                                onClick = toggle,
                                count = item.itemCount,
                            )
                        }
                    }
                    // Barre flottant sur le bord droit.
                    Box(modifier = Modifier.matchParentSize()) {
                        AppScrollbar(
                            listState = listState,
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight(),
                        )
                    }
                }
                AppDivider(color = colors.outlineVariant)
                // Example: with `selectedIds` null and 5 options, this reads "5 sur 5 types". With
                // `selectedIds` = {2, 4}, it reads "2 sur 5 types". It is shown only when there is
                // at least one option.
                AppText(
                    text = "$activeCount sur ${options.size} types",
                    modifier = Modifier.padding(horizontal = spacing.small, vertical = spacing.extraSmall),
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                    maxLines = 1,
                )
            }
        }
    }
}
