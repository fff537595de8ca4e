/*
 * Renders a panel for choosing one transcendence rune for an item: an item header, an optional
 * warning banner, a row of search, rank and switch filters, a grouped grid of tiles, a summary
 * line and a cancel/apply footer. RunePicker owns the filter state and derives the visible tiles
 * through matches and fold. Tiles groups that filtered list into headed sections, and each Tile
 * reports clicks through onSelect. Selection is hoisted, so the caller owns selectedKey and must
 * pass the emitted key back. The picker treats a key as selected only when it names a tile whose
 * blocker is null.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppGridScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextField
import fr.selsalin.dostuff.designsystem.foundation.pointerBarrier
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.DialogFooter
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import java.text.Normalizer
import java.util.Locale

private val RunePickerWidth = 780.dp

/**
 * Caps the grid's height so longer tile lists scroll inside the grid, where the veil and scrollbar
 * apply, instead of stretching the panel.
 */
private val GridMaximumHeight = 380.dp

/**
 * This shared horizontal inset is used by the header, notice, filter row, grid content padding and
 * summary, so their left edges line up.
 */
private val RowPadding = 14.dp

private val HeaderIconSize = 34.dp

private val TileIconSize = 40.dp

/** Marques diacritiques, retirees avant la comparaison d'une recherche. */
private val MARKS = Regex("\\p{Mn}+")

/**
 * Le choix d'une rune de transcendance pour un objet. Recherche et filtre
 * cohabitent ; les runes impossibles restent affichees, grisees et expliquees,
 * tant que le filtre ne les masque pas.
 */
@Composable
fun RunePicker(
    itemName: String,
    itemSubtitle: String,
    itemIcon: ByteArray?,
    lines: List<String>,
    tiles: List<RuneTile>,
    /** Icons by tile key. */
    icons: Map<Int, ByteArray>,
    selectedKey: Int?,
    onSelect: (Int?) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    /** Liseret indicatif. */
    notice: String? = null,
    noticeAction: String? = null,
    onNoticeAction: () -> Unit = {},
) {
    val colors = AppTheme.colors
    // The filter state is remembered without keys, so the query, rank and switch keep their values
    // across recompositions even when tiles changes.
    var query by remember { mutableStateOf("") }
    var rank by remember { mutableStateOf("Tous") }
    var hidesBlocked by remember { mutableStateOf(false) }
    // Starts with the "Tous" sentinel that matches treats as any rank, then lists each distinct
    // rank in first-appearance order. For example, tiles ranked A, B, A give ["Tous", "A", "B"].
    val ranks = remember(tiles) { listOf("Tous") + tiles.map { it.rank }.distinct() }
    // Recomputed only when tiles or one of the three filters changes; this one list drives both
    // the empty message and the grid.
    val visible = remember(tiles, query, rank, hidesBlocked) {
        tiles.filter { tile -> matches(tile, query, rank, hidesBlocked) }
    }
    // The search covers all tiles, not just visible ones, so a chosen rune stays selected and
    // confirmable while a filter hides it. A key that is unknown or points to a blocked tile
    // yields null, which removes the highlight and the summary and disables Apply.
    val selected = tiles.firstOrNull { tile -> tile.key == selectedKey && tile.blocker == null }

    // Clip comes before background so the fill follows the rounded shape, and the border is drawn
    // with the same shape so the outline matches the clipped corners.
    Column(
        modifier = modifier
            .width(RunePickerWidth)
            .clip(AppTheme.shapes.medium)
            .background(colors.surfaceElevated)
            .pointerBarrier()
            .border(1.dp, colors.outline, AppTheme.shapes.medium),
    ) {
        Header(itemName, itemSubtitle, itemIcon, lines)
        AppDivider()
        // The banner appears only when notice is non-null; its action slot stays empty unless
        // noticeAction is also given.
        if (notice != null) {
            StatusMessage(
                text = notice,
                tone = StatusTone.Warning,
                action = {
                    if (noticeAction != null) {
                        AppSecondaryButton(noticeAction, onClick = onNoticeAction)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = RowPadding, vertical = AppTheme.spacing.small),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding, vertical = AppTheme.spacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the search field whatever width remains after the segmented control
            // and the switch take their natural size.
            AppTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = "Rechercher une statistique ou une rune",
                leadingIcon = AppIcons.search,
            )
            // The options are already display strings, so the label lambda returns each one
            // unchanged; selecting "Tous" clears the rank filter.
            SegmentedControl(
                options = ranks,
                selected = rank,
                onSelect = { rank = it },
                label = { it },
            )
            LabeledSwitch(
                label = "Masquer les impossibles",
                checked = hidesBlocked,
                onCheckedChange = { hidesBlocked = it },
            )
        }
        AppDivider()
        // This message replaces the grid both when the filters exclude every tile and when tiles
        // itself is empty.
        if (visible.isEmpty()) {
            AppText(
                "Aucune rune ne répond à cette recherche.",
                style = AppTheme.typography.bodySmall,
                color = colors.contentMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AppTheme.spacing.large),
            )
        } else {
            // Passes selected?.key rather than selectedKey, so a blocked or unknown key is never
            // highlighted in the grid.
            Tiles(visible, icons, selected?.key, onSelect)
        }
        AppDivider()
        // With a valid selection, this shows what applying that rune does; otherwise it shows the
        // general rule for which runes are possible.
        AppText(
            selected?.let(::summaryOf)
                ?: (
                    "Une seule rune par objet, sur un objet sans forgemagie. " +
                        "Une rune est possible quand le poids de la ligne " +
                        "(jet parfait × prix de la statistique) plus" +
                        " le poids de la rune (40, 60 ou 80, indiqué sur chaque tuile) " +
                        "tient dans le budget de 101."
                    ),
            style = AppTheme.typography.bodySmall,
            color = colors.contentMuted,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding, vertical = AppTheme.spacing.small),
        )
        // Apply is enabled only when selected is non-null, which keeps onConfirm from firing
        // without a selectable rune.
        DialogFooter(
            dismissLabel = "Annuler",
            confirmLabel = "Appliquer",
            onDismiss = onCancel,
            onConfirm = onConfirm,
            confirmEnabled = selected != null,
        )
    }
}

/**
 * Shows the item icon, a one-line title with "name · subtitle" cut by an ellipsis, and, when lines
 * is not empty, one pill per line. The pills wrap onto new rows through FlowRow instead of
 * overflowing.
 */
@Composable
private fun Header(
    itemName: String,
    itemSubtitle: String,
    itemIcon: ByteArray?,
    lines: List<String>,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = RowPadding, vertical = AppTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(itemIcon, null, size = HeaderIconSize)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.Bottom,
            ) {
                AppText("Transcender", style = AppTheme.typography.titleSmall, maxLines = 1)
                AppText(
                    "$itemName · $itemSubtitle",
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (lines.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                ) {
                    lines.forEach { line -> Pill(line) }
                }
            }
        }
    }
}

/**
 * A single-line muted label in a small bordered box; Header uses it for each entry of lines.
 */
@Composable
private fun Pill(text: String) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .background(colors.surfaceVariant, AppTheme.shapes.small)
            .border(1.dp, colors.outlineVariant, AppTheme.shapes.small)
            .padding(
                horizontal = AppTheme.spacing.extraSmall,
                vertical = AppTheme.spacing.hairline,
            ),
    ) {
        AppText(text, style = AppTheme.typography.labelSmall, color = colors.contentMuted, maxLines = 1)
    }
}

/**
 * Lays out the already filtered tiles as a three-column grid, split into sections by group, each
 * with a full-width heading. The grid's height is capped, and a scrollbar is overlaid on the right
 * edge.
 */
@Composable
private fun Tiles(
    tiles: List<RuneTile>,
    icons: Map<Int, ByteArray>,
    selectedKey: Int?,
    onSelect: (Int?) -> Unit,
) {
    // This one grid state is shared by the grid, scrollVeil and AppGridScrollbar so all three
    // follow the same scroll position.
    val gridState = rememberLazyGridState()
    // groupBy keeps the order in which groups first appear.
    val groups = remember(tiles) { tiles.groupBy { tile -> tile.group } }
    Box(modifier = Modifier.fillMaxWidth().heightIn(max = GridMaximumHeight)) {
        // Fixed(3) always gives three equal columns across the panel width, whatever the number of
        // tiles.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxWidth().scrollVeil(gridState),
            state = gridState,
            contentPadding = PaddingValues(horizontal = RowPadding, vertical = AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // The keys must be unique across the whole grid. Headings use "group:" string keys,
            // while tiles use their Int key, so the two kinds of key cannot collide; two tiles
            // sharing a key would break the lazy grid.
            groups.forEach { (group, members) ->
                item(key = "group:$group", span = { GridItemSpan(maxLineSpan) }) {
                    // members comes from the filtered list, so the count is the number of tiles
                    // shown in the group, not the group's full size.
                    GroupHeading(group, members.size)
                }
                items(members, key = { it.key }) { tile ->
                    Tile(
                        tile = tile,
                        icon = icons[tile.key],
                        isSelected = selectedKey == tile.key,
                        onSelect = onSelect,
                    )
                }
            }
        }
        AppGridScrollbar(
            gridState = gridState,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/**
 * The group name is uppercased with Locale.ROOT so the casing does not depend on the device
 * language. The count sits at the right end and a divider sits underneath.
 */
@Composable
private fun GroupHeading(group: String, count: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = AppTheme.spacing.extraSmall),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = AppTheme.spacing.extraSmall),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppText(
                group.uppercase(Locale.ROOT),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                modifier = Modifier.weight(1f),
            )
            AppText(
                count.toString(),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
        AppDivider()
    }
}

/** Une rune de transcendance : icone, nom, statistique, rang, poids et niveau. */
@Composable
private fun Tile(
    tile: RuneTile,
    icon: ByteArray?,
    isSelected: Boolean,
    onSelect: (Int?) -> Unit,
) {
    val colors = AppTheme.colors
    val shape = AppTheme.shapes.small
    val isBlocked = tile.blocker != null
    // Selection takes priority over the blocked state when choosing the name colour.
    val nameColor = when {
        isSelected -> colors.accent
        isBlocked -> colors.contentMuted
        else -> colors.content
    }
    val base = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(if (isSelected) colors.accentMuted else colors.surface)
        .border(1.dp, if (isSelected) colors.accent else colors.outlineVariant, shape)
    // A blocked tile gets no click handler, so it can be seen and explained but never chosen.
    val clickable = if (isBlocked) {
        Modifier
    } else {
        // Clicking the selected tile again sends null, which clears the selection; clicking any
        // other tile sends that tile's key.
        Modifier.clickable { onSelect(if (isSelected) null else tile.key) }
    }
    // The click modifier is applied after the clip, so the ripple stays inside the rounded shape.
    // Padding follows it, so the whole padded area responds to a tap.
    Row(
        modifier = base.then(clickable).padding(AppTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Blocked tiles show a desaturated icon in addition to the muted name.
        AppGameImage(icon, null, size = TileIconSize, desaturated = isBlocked)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        ) {
            AppText(
                tile.name,
                style = AppTheme.typography.bodyMedium,
                color = nameColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    tile.grant,
                    style = AppTheme.typography.code,
                    color = if (isBlocked) colors.contentMuted else colors.content,
                    fontWeight = FontWeight.Bold,
                )
                AppText(
                    tile.statistic,
                    style = AppTheme.typography.bodySmall,
                    color = colors.contentMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RankBadge(tile.rank)
                AppText(
                    tile.weight,
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                )
                AppText(
                    tile.level,
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                )
                // The blocker text appears only on blocked tiles, in the danger colour, and is cut
                // to one line with an ellipsis.
                tile.blocker?.let { blocker ->
                    AppText(
                        blocker,
                        style = AppTheme.typography.labelSmall,
                        color = colors.danger,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * A pill-shaped badge showing the tile's rank string as given.
 */
@Composable
private fun RankBadge(rank: String) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .background(colors.surfaceVariant, AppTheme.shapes.pill)
            .border(1.dp, colors.outlineVariant, AppTheme.shapes.pill)
            .padding(horizontal = AppTheme.spacing.extraSmall),
    ) {
        AppText(
            rank,
            style = AppTheme.typography.labelSmall,
            color = colors.contentMuted,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** La recherche ignore la casse et les accents (« intelligence » = « Intelligence »). */
private fun matches(tile: RuneTile, query: String, rank: String, hidesBlocked: Boolean): Boolean {
    // Any rank other than the "Tous" sentinel must match the tile's rank exactly.
    if (rank != "Tous" && tile.rank != rank) return false
    if (hidesBlocked && tile.blocker != null) return false
    // The query is folded the same way as the fields it is compared with. A query that is empty or
    // only spaces folds to a blank string and matches every tile. Otherwise, a tile matches when
    // its name, statistic or rank contains the query as a substring.
    val needle = fold(query)
    return needle.isBlank() ||
        fold(tile.name).contains(needle) ||
        fold(tile.statistic).contains(needle) ||
        fold(tile.rank).contains(needle)
}

/**
 * fold trims the text, then NFD splits each accented letter into a base letter followed by
 * combining marks. MARKS removes those marks, and the result is lowercased with the root locale.
 * For example, " Éclat " becomes "eclat".
 */
private fun fold(text: String): String {
    val decomposed = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
    return MARKS.replace(decomposed, "").lowercase(Locale.ROOT)
}

/**
 * Called only for a selected tile, which is never blocked; it joins the tile's name, grant and
 * statistic into a single sentence.
 */
private fun summaryOf(tile: RuneTile): String =
    "${tile.name} : ${tile.grant} ${tile.statistic} sur cet objet, à coup sûr. " +
        "L'objet ne pourra plus être forgé ; la rune se retire depuis le même menu."
