/*
 * Renders a fixed-width floating panel for picking characteristics and setting a threshold on each
 * picked one. The caller owns all selection state, since an id counts as selected only when it is
 * a key of thresholds. The panel itself keeps only the search text and the active group. The
 * visible rows come from those two values: a blank search lists the active group, while any other
 * search lists matching names from every group. Rows report changes upward through onToggle and
 * onThresholdChange, and ThresholdStepper turns taps into new threshold values in steps of 10.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextField
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Panneau de sélection des caractéristiques **et** de leur seuil : recherche, barre de groupes
 * (masquée pendant une recherche), liste à chaque ligne `constante ❬ seuil ❭` (stepper par paliers
 * de 10) et pied de panneau « n · Effacer ». Le slot [footer] accueille l'action propre au contexte.
 *
 * @param options caractéristiques sélectionnables (groupe + nom).
 * @param thresholds seuil par id de caractéristique sélectionnée.
 * @param onToggle ajoute / retire une caractéristique.
 * @param onThresholdChange définit le seuil d'une caractéristique déjà sélectionnée.
 * @param onClear réinitialise entièrement (efface la sélection).
 */
@Composable
fun CharacteristicPicker(
    options: List<CharacteristicOption>,
    thresholds: Map<Int, Int>,
    onToggle: (Int) -> Unit,
    onThresholdChange: (Int, Int) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Search text is local UI state, so it is lost when the panel leaves composition and is never
    // reported to the caller.
    var search by remember { mutableStateOf("") }
    // Group names keep the order in which they first appear in options, and they are recomputed
    // only when a different options instance is passed in.
    val groups = remember(options) { options.map { it.group }.distinct() }
    // Keyed on groups, which compares as a list by value, so a new options list with the same
    // groups keeps the chosen tab. A changed group list resets the tab to its first group.
    var group by remember(groups) { mutableStateOf(groups.firstOrNull().orEmpty()) }

    // With a blank search, only the active group is shown. Otherwise the trimmed text is matched
    // case-insensitively across all groups, so a search of "  ab " matches "Cab" in any group. A
    // search of spaces only still counts as blank and keeps the group filter.
    val shown = remember(options, search, group) {
        if (search.isBlank()) options.filter { it.group == group }
        else options.filter { it.name.contains(search.trim(), ignoreCase = true) }
    }

    // The width is fixed at 396dp whatever modifier the caller passes, and the caller's modifier
    // is applied before it.
    AppSurface(
        modifier = modifier.width(396.dp),
        color = colors.surfaceElevated,
        shape = AppTheme.shapes.large,
        borderColor = colors.outline,
        elevation = AppTheme.elevation.overlay,
    ) {
        Column {
            Box(Modifier.padding(spacing.small)) {
                // The clear icon and its action depend on isEmpty rather than isBlank, so a search
                // of spaces only shows the clear icon while the group bar is still visible.
                AppTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Filtrer les caractéristiques…",
                    leadingIcon = AppIcons.search,
                    trailingIcon = if (search.isEmpty()) null else AppIcons.close,
                    onTrailingIconClick = if (search.isEmpty()) null else ({ search = "" }),
                )
            }
            AppDivider(color = colors.outlineVariant)
            // The group bar is hidden while searching because the search already spans every
            // group, so a tab would have no effect.
            if (search.isBlank()) {
                val pinkInk = colors.accent
                val groupScroll = rememberScrollState()
                // The veil and the horizontal scroll share groupScroll, so the veil follows the
                // real scroll position of the tabs.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .scrollVeil(groupScroll, Orientation.Horizontal)
                        .horizontalScroll(groupScroll)
                        .padding(horizontal = spacing.small, vertical = spacing.extraSmall),
                    horizontalArrangement = Arrangement.spacedBy(spacing.extraSmall),
                ) {
                    for (g in groups) {
                        // Tapping a tab writes group, which is a key of shown, so the list is
                        // refiltered right away.
                        val active = g == group
                        AppText(
                            g,
                            Modifier
                            .clip(AppTheme.shapes.pill)
                            .background(if (active) colors.accentMuted else Color.Transparent, AppTheme.shapes.pill)
                            .clickable { group = g }
                            .padding(horizontal = spacing.small, vertical = 3.dp),
                        style = AppTheme.typography.labelSmall,
                        color = if (active) pinkInk else colors.contentSubtle,
                        maxLines = 1,
                        )
                    }
                }
            }

            val scrollState = rememberLazyListState()
            // The box uses the same 264dp cap as the list, so the scrollbar's fillMaxHeight spans
            // the list height and no more.
            Box(
                Modifier
                    .heightIn(max = 264.dp)
            ){
                LazyColumn(
                    state = scrollState,
                    modifier = Modifier
                        .heightIn(max = 264.dp)
                        .padding(horizontal = spacing.extraSmall)
                        .scrollVeil(scrollState)) {
                    // Ids are used as lazy-list keys, so they must be unique within shown, and
                    // rows keep their identity when the filter changes.
                    items(shown, key = { it.id }) { item ->
                        // Une ligne bascule la sélection ; le stepper n'apparaît que si elle est sélectionnée.
                        val threshold = thresholds[item.id]
                        // Tapping anywhere on the row calls onToggle, and the row's look changes
                        // only after the caller adds or removes the id in thresholds.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(AppTheme.shapes.extraSmall)
                                .clickable { onToggle(item.id) }
                                .padding(horizontal = spacing.small, vertical = spacing.extraSmall),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppText(
                                item.name,
                                Modifier.weight(1f),
                                style = AppTheme.typography.labelSmall,
                                color = if (threshold != null) colors.accent else colors.contentMuted,
                                maxLines = 1,
                            )
                            // The stepper's own clickable icons take taps on minus and plus, so
                            // changing a threshold does not also toggle the row.
                            if (threshold != null) {
                                ThresholdStepper(threshold) { onThresholdChange(item.id, it) }
                            }
                        }
                    }
                }
                AppScrollbar(
                    listState = scrollState,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )

            }

            AppDivider(color = colors.outlineVariant)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.small, vertical = spacing.extraSmall),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The footer slot comes first and SpaceBetween pushes the count to the far end, so
                // the footer's content stays at the start.
                footer()
                // The count is thresholds.size, so it includes selected ids that are filtered out
                // or absent from options. For example, three entries read "3 · Effacer". Clicking
                // is disabled when the map is empty.
                AppText(
                    if (thresholds.isEmpty()) "Aucune" else "${thresholds.size} · Effacer",
                    Modifier
                        .clip(AppTheme.shapes.extraSmall)
                        .clickable(enabled = thresholds.isNotEmpty(), onClick = onClear)
                        .padding(horizontal = spacing.extraSmall, vertical = 3.dp),
                    style = AppTheme.typography.labelSmall,
                    color = if (thresholds.isEmpty()) colors.contentSubtle else colors.accent,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Stepper de seuil : `+`/`−` pilotent un palier de 10, bornés à 0 (borne basse). Seul le curseur
 * (−/+) est cliquable ; le libellé central affiche « tous » à 0, sinon `≥ valeur`.
 */
@Composable
internal fun ThresholdStepper(value: Int, onChange: (Int) -> Unit) {
    val colors = AppTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(AppTheme.shapes.extraSmall)
            .background(colors.surface, AppTheme.shapes.extraSmall)
            .border(1.dp, colors.outline, AppTheme.shapes.extraSmall),
    ) {
        // Minus is disabled at 0 and floors the result at 0, so 30 becomes 20 and 5 becomes 0.
        AppIcon(
            AppIcons.minimize,
            "Baisser le seuil",
            Modifier
                .clickable(enabled = value > 0) { onChange((value - 10).coerceAtLeast(0)) }
                .padding(5.dp),
            size = 10.dp,
            tint = if (value > 0) colors.contentMuted else colors.contentSubtle,
        )
        // The fixed 44dp width keeps the minus and plus icons in place as the label switches
        // between "tous" and values such as "≥ 120".
        AppText(
            if (value == 0) "tous"
            else "${"≥"} $value",
            Modifier.width(44.dp),
            style = AppTheme.typography.code,
            color = colors.accent,
            maxLines = 1,
        )
        // Plus adds 10 with no upper bound in this code, so 0 becomes 10.
        AppIcon(
            AppIcons.add,
            "Monter le seuil",
            Modifier.clickable { onChange(value + 10) }.padding(5.dp),
            size = 10.dp,
            tint = colors.contentMuted,
        )
    }
}
