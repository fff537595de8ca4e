/*
 * Builds a picker's filter bar: a first row with the search field, level bounds, the caller's mode
 * switch, type toggles and the clear and close buttons, then one row per non-empty statistic
 * group, then a row of active requirements. The bar keeps no filter values of its own. It reads
 * every value from its parameters and reports each change through a callback, so nothing changes
 * on screen until the caller passes back updated values. A threshold counts as active when its
 * minimum is non-null. That single test drives the selected state of group toggles, the
 * requirement row and the clear button.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppNumberField
import fr.selsalin.dostuff.designsystem.atom.AppOptionalNumberField
import fr.selsalin.dostuff.designsystem.atom.AppHorizontalScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppTextField
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.IconToggleButton
import fr.selsalin.dostuff.designsystem.molecule.filterGroupContentHeight
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Barre de filtres des pickers : recherche, niveau, types et seuils de statistiques.
 */
@Composable
fun PickerFilterBar(
    searchText: String,
    types: List<TypeOption>,
    selectedTypes: Set<String>,
    minLevel: Int?,
    maxLevel: Int?,
    thresholdGroups: List<ThresholdGroup>,
    onSearchChange: (String) -> Unit,
    onToggleType: (String) -> Unit,
    onLevelChange: (minimum: Int?, maximum: Int?) -> Unit,
    onThresholdChange: (characteristic: Int?, minimum: Int?) -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    modeSwitch: @Composable () -> Unit = {},
    autofocusSearch: Boolean = false,
    autofocusToken: Any = Unit
) {
    // Flattens the options of all groups and keeps the ones with a minimum; for example, groups
    // holding minimums (null, 5) and (3) give two active thresholds, in group order.
    val activeThresholds = thresholdGroups.flatMap(ThresholdGroup::options).filter { it.minimum != null }
    // Search text is not counted here, so a non-empty search on its own leaves the clear button
    // hidden.
    val hasAnyFilter = activeThresholds.isNotEmpty() || minLevel != null ||
        maxLevel != null || selectedTypes.isNotEmpty()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        horizontalAlignment = Alignment.Start
    ) {
        FirstLine(
            searchText = searchText,
            types = types,
            selectedTypes = selectedTypes,
            minimumLevel = minLevel,
            maximumLevel = maxLevel,
            hasFilters = hasAnyFilter,
            onSearchChange = onSearchChange,
            onToggleType = onToggleType,
            onLevelChange = onLevelChange,
            onClear = onClear,
            onClose = onClose,
            modeSwitch = modeSwitch,
            autofocusSearch = autofocusSearch,
            autofocusToken = autofocusToken
        )
        // Chaque groupe de statistiques non vide occupe sa propre ligne sous la première.
        for (group in thresholdGroups) {
            // Skipping empty groups avoids a row that would show a title with no buttons.
            if (group.options.isEmpty()) continue
            StatisticRun(group, onThresholdChange)
        }
        // The requirement row is the only place where a minimum other than 1 can be typed, because
        // group toggles only set 1 or clear the value.
        if (activeThresholds.isNotEmpty()) {
            ScrollingRow {
                activeThresholds.forEach { Requirement(it, onThresholdChange) }
            }
        }
    }
}

// Largeur des champs numériques (bornes de niveau et minimums requis).
private val LevelFieldWidth = 52.dp
/**
 * Passed as the range of both level fields; what happens to a value outside 1..200 is decided by
 * the number field, not here.
 */
private val LEVEL_RANGE = 1..200

// Largeur fixe du champ de recherche.
private val SearchWidth = 300.dp

@Composable
private fun FirstLine(
    searchText: String,
    types: List<TypeOption>,
    selectedTypes: Set<String>,
    minimumLevel: Int?,
    maximumLevel: Int?,
    hasFilters: Boolean,
    onSearchChange: (String) -> Unit,
    onToggleType: (String) -> Unit,
    onLevelChange: (minimum: Int?, maximum: Int?) -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
    modeSwitch: @Composable () -> Unit,
    autofocusSearch: Boolean,
    autofocusToken: Any
) {
    // Remembering the requester keeps the same instance across recompositions, so the effect below
    // targets the field it is attached to.
    val searchFocus = remember { FocusRequester() }
    if (autofocusSearch) {
        // The effect runs when autofocus becomes true and again whenever the token changes;
        // passing a new token object requests focus again, while recomposing with an equal token
        // does nothing. If autofocus later turns false, the effect leaves composition and is
        // cancelled.
        LaunchedEffect(autofocusToken) { searchFocus.requestFocus() }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppTextField(
            value = searchText,
            onValueChange = onSearchChange,
            modifier = Modifier.width(SearchWidth).focusRequester(searchFocus).focusGroup(),
            placeholder = "Rechercher",
            leadingIcon = AppIcons.search
        )
        // These fixed-width children are measured before the weighted box, which then gets only
        // the width left over.
        LevelBracket(minimumLevel, maximumLevel, onLevelChange)
        modeSwitch()
        // Types au milieu, qui occupent l'espace libre et défilent latéralement s'ils dépassent.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Présentés seulement s'il y a un vrai choix (≥ 2 types).
            if (types.size > 1) {
                ScrollingRow {
                    // Les types avec icône ont un bouton bascule, les autres une case à cocher.
                    types.forEach { type ->
                        val icon = type.icon
                        // Selection is tested by name and the toggle callback also receives the
                        // name, so two types sharing a name would toggle together.
                        if (icon != null) {
                            IconToggleButton(
                                icon = icon,
                                name = type.name,
                                selected = type.name in selectedTypes,
                                onClick = { onToggleType(type.name) },
                            )
                        } else {
                            CheckableRow(
                                label = type.name,
                                selected = type.name in selectedTypes,
                                onClick = { onToggleType(type.name) }
                            )
                        }
                    }
                }
            }
        }
        // Shown only while a type, a level bound or a threshold is set.
        if (hasFilters) AppTextButton("Effacer", onClear)
        AppSecondaryButton("Fermer", onClose, icon = AppIcons.close)
    }
}

// Largeur fixe des titres de groupe et leur décalage vers le bas.
private val GroupTitleWidth = 88.dp
/**
 * The row aligns to the top, so this offset lowers the title to sit level with the buttons instead
 * of against their upper edge.
 */
private val GroupTitleOffset = 8.dp

/**
 * Une ligne de la barre réservée à un groupe de statistiques : son titre à gauche (sur une case
 * fixe) puis ses boutons, qui défilent latéralement en occupant l'espace libre.
 */
@Composable
private fun StatisticRun(group: ThresholdGroup, onThresholdChange: (Int?, Int?) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.Top
    ) {
        AppText(
            text = group.title,
            modifier = Modifier.width(GroupTitleWidth).padding(top = GroupTitleOffset),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            textAlign = TextAlign.End,
            maxLines = 1
        )
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            ScrollingRow {
                // A click never keeps a custom value: an option with minimum 5 goes straight to
                // null, and clicking again sets it to 1.
                group.options.forEach { option ->
                    IconToggleButton(
                        icon = option.icon,
                        name = option.label,
                        selected = option.minimum != null,
                        // Sans minimum, cliquer le fixe à 1 ; sinon le retire.
                        onClick = {
                            onThresholdChange(option.characteristicId, if (option.minimum == null) 1 else null)
                        },
                        marker = if (option.isPercentage) "%" else null
                    )
                }
            }
        }
    }
}

/**
 * Rangée qui défile latéralement, avec une barre de défilement quand le contenu déborde.
 */
@Composable
private fun ScrollingRow(content: @Composable () -> Unit) {
    // Each call site remembers its own state, so the type row, each group row and the requirement
    // row scroll independently and keep their position across recompositions.
    val scroll = rememberScrollState()
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The veil and the scroll share one state, so the veil follows the current scroll position
        // of this row.
        Row(
            modifier = Modifier.fillMaxWidth()
                .scrollVeil(scroll, Orientation.Horizontal)
                .horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
            content = { content() }
        )
        // maxValue is observable state set during layout, greater than zero only when the content
        // is wider than the row; reading it here makes the scrollbar appear on the recomposition
        // that follows the overflow.
        if (scroll.maxValue > 0) {
            AppHorizontalScrollbar(
                scrollState = scroll,
                modifier = Modifier.fillMaxWidth().padding(top = AppTheme.spacing.hairline)
            )
        }
    }
}

/**
 * Bornes de niveau (min et max) côte à côte dans un groupe « Niveau ».
 */
@Composable
private fun LevelBracket(
    minimumLevel: Int?,
    maximumLevel: Int?,
    onLevelChange: (minimum: Int?, maximum: Int?) -> Unit
) {
    // Each field sends its new value with the other bound unchanged; typing 50 in min while max is
    // 120 calls onLevelChange(50, 120). Nothing here checks that min stays at or below max.
    FilterGroup(label = "Niveau") {
        AppOptionalNumberField(
            value = minimumLevel,
            onValueChange = { onLevelChange(it, maximumLevel) },
            placeholder = "min",
            modifier = Modifier.width(LevelFieldWidth),
            range = LEVEL_RANGE,
            contentDescription = "Niveau minimum",
            height = filterGroupContentHeight
        )
        AppOptionalNumberField(
            value = maximumLevel,
            onValueChange = { onLevelChange(minimumLevel, it) },
            placeholder = "max",
            modifier = Modifier.width(LevelFieldWidth),
            range = LEVEL_RANGE,
            contentDescription = "Niveau maximum",
            height = filterGroupContentHeight
        )
    }
}

/** Un niveau requis actif : son icône (clic pour le retirer) puis son minimum. */
@Composable
private fun Requirement(option: ThresholdOption, onThresholdChange: (Int?, Int?) -> Unit) {
    // The end padding separates consecutive requirements more widely than the spacing inside one
    // requirement.
    Row(
        modifier = Modifier.padding(end = AppTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Toujours sélectionné : cliquer le retire ; le champ qui suit règle la valeur.
        IconToggleButton(
            icon = option.icon,
            name = "${option.qualifiedLabel} : cliquer pour retirer",
            selected = true,
            onClick = { onThresholdChange(option.characteristicId, null) },
            marker = if (option.isPercentage) "%" else null
        )
        // The greater-or-equal sign reads the row as "icon ≥ value".
        AppText("\u2265", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
        // The option is always active here, so the 0 fallback only covers a null minimum. Entering
        // 0 or a negative number sends null, which removes the requirement from this row and
        // deselects its group toggle.
        AppNumberField(
            value = option.minimum ?: 0,
            onValueChange = { minimum ->
                onThresholdChange(option.characteristicId, if (minimum > 0) minimum else null)
            },
            modifier = Modifier.width(LevelFieldWidth),
            contentDescription = "Minimum de ${option.qualifiedLabel}"
        )
    }
}
