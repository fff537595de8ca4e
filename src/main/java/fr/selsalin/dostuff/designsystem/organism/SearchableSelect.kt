/*
 * Builds a dropdown picker whose list is filtered by the caller. The trigger row shows the current
 * choice, and the open menu holds a search field bound to the caller's query plus one row per
 * given option. Only the open flag lives here. Typed text flows out through onQueryChange and
 * comes back as the query and options parameters, so the caller must filter again on each change.
 * OptionRow draws each entry and styles the name ranges the caller marked.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextField
import fr.selsalin.dostuff.designsystem.foundation.frameInnerShape
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.filterGroupContentHeight
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The trigger and every option row share this icon size, so both show the same picture at the same
 * size.
 */
private val OptionIconSize = 20.dp
private val MenuWidth = 320.dp
/**
 * Past this height the option list scrolls rather than growing the menu.
 */
private val MenuListHeight = 320.dp

/**
 * Liste déroulante avec recherche, dans un [FilterGroup] portant [label] : le déclencheur montre
 * l'option [selected] (ou [placeholder]) ; un clic ouvre, ancré dessous, un champ de recherche et
 * les [options]. Le filtrage appartient à l'appelant : la saisie remonte par [onQueryChange] et
 * [options] arrive déjà filtrée, avec les plages de nom à surligner. Choisir une option envoie son
 * id à [onSelect] et referme la liste.
 */
@Composable
fun SearchableSelect(
    label: String,
    selected: SelectOption?,
    placeholder: String,
    options: List<SelectOption>,
    query: String,
    onQueryChange: (String) -> Unit,
    onSelect: (id: String) -> Unit,
    modifier: Modifier = Modifier,
    searchPlaceholder: String = "Rechercher…",
    emptyMessage: String = "Aucun résultat",
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Open state is local UI state; the query itself belongs to the caller.
    var isOpen by remember { mutableStateOf(false) }
    FilterGroup(label = label, modifier = modifier) {
        // The menu is placed relative to this box, so it opens against the trigger's position.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .height(filterGroupContentHeight)
                    .clip(frameInnerShape)
                    .clickable { isOpen = true }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = spacing.small),
                horizontalArrangement = Arrangement.spacedBy(spacing.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                selected?.iconBytes?.let { AppGameImage(it, null, OptionIconSize) }
                // weight with fill = false lets a long name shrink and end in an ellipsis without
                // stretching a short one, so the chevron stays right after the text.
                AppText(
                    text = selected?.name ?: placeholder,
                    modifier = Modifier.weight(1f, fill = false),
                    style = AppTheme.typography.bodySmall,
                    color = if (selected != null) colors.content else colors.contentSubtle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                AppIcon(AppIcons.chevronDown, null, size = 14.dp, tint = colors.contentMuted)
            }
            // Dismissing the menu only closes it. The query is left untouched, so reopening shows
            // the last search.
            DropdownMenu(expanded = isOpen, onDismissRequest = { isOpen = false }) {
                Column(
                    modifier = Modifier.width(MenuWidth).padding(horizontal = spacing.small),
                    verticalArrangement = Arrangement.spacedBy(spacing.extraSmall),
                ) {
                    // The clear icon appears only while there is text. Clearing goes through
                    // onQueryChange like any keystroke, so the caller filters again.
                    AppTextField(
                        value = query,
                        onValueChange = onQueryChange,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = searchPlaceholder,
                        leadingIcon = AppIcons.search,
                        trailingIcon = if (query.isEmpty()) null else AppIcons.close,
                        onTrailingIconClick = if (query.isEmpty()) null else ({ onQueryChange("") }),
                    )
                    if (options.isEmpty()) {
                        AppText(
                            text = emptyMessage,
                            modifier = Modifier.padding(spacing.small),
                            style = AppTheme.typography.bodySmall,
                            color = colors.contentMuted,
                        )
                    } else {
                        // The scroll state lives inside the non-empty branch. After a search with
                        // no results, the list therefore starts again from the top.
                        val scroll = rememberScrollState()
                        Column(Modifier.heightIn(max = MenuListHeight).scrollVeil(scroll).verticalScroll(scroll)) {
                            options.forEach { option ->
                                OptionRow(option, isSelected = option.id == selected?.id) {
                                    // The choice is reported before the menu closes. The trigger
                                    // shows it once the caller passes it back as selected.
                                    onSelect(option.id)
                                    isOpen = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Une option : icône, nom aux plages surlignées, puis le détail en fin de ligne. */
@Composable
private fun OptionRow(option: SelectOption, isSelected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Ranges are clamped to the name, so a stale range from an older query cannot throw.
    val name = buildAnnotatedString {
        append(option.name)
        option.highlights.forEach { range ->
            val start = range.first.coerceIn(0, option.name.length)
            // A range's last index is inclusive, hence the + 1. With a five-letter name and range
            // 3..9, start is 3 and end is clamped to 5, styling the last two letters. A range
            // starting past the end gives an empty span.
            val end = (range.last + 1).coerceIn(start, option.name.length)
            addStyle(SpanStyle(color = colors.accent, fontWeight = FontWeight.SemiBold), start, end)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.shapes.extraSmall)
            .clickable(onClick = onClick)
            .padding(horizontal = spacing.small, vertical = spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        option.iconBytes?.let { AppGameImage(it, null, OptionIconSize) }
        // Plain Text is used rather than AppText because the name is an AnnotatedString carrying
        // the highlight spans, and AppText takes a String. The selected option is drawn in the
        // accent colour.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            style = AppTheme.typography.bodySmall,
            color = if (isSelected) colors.accent else colors.content,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // An empty detail draws nothing, so the weighted name gets the whole remaining width.
        if (option.detail.isNotEmpty()) {
            AppText(
                text = option.detail,
                style = AppTheme.typography.labelSmall,
                color = colors.contentSubtle,
                maxLines = 1,
            )
        }
    }
}
