package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppNumberField
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.frameInnerShape
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.filterGroupContentHeight
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Panneau personnage par groupes ([fr.selsalin.dostuff.designsystem.molecule.FilterGroup]),
 * **sans label sur les contrôles eux-mêmes** — l'en-tête signale déjà chaque groupe
 * (« Niveau », « Classe », « Genre »).
 *
 *  • **Niveau** — champ numérique borné ([AppNumberField], plage [levelRange]).
 *  • **Classe** — l'icône et le nom de la classe courante, cliquables, ouvrent une grille
 *    de toutes les classes dans un [DropdownMenu] ancré dessous ; un clic sur une
 *    vignette sélectionne la classe et referme la grille.
 *  • **Genre** — segmented control M / F.
 *
 * @param selectedClassId identifiant de classe courant ; absent de [classes] → en-tête
 *   sans nom.
 * @param classIcons identifiant de classe → octets de l'icône.
 * @param columns nombre de colonnes de la grille de classes.
 */
@Composable
fun CharacterPanel(
    level: Int,
    levelRange: IntRange,
    selectedClassId: Int,
    classes: List<ClassOption>,
    classIcons: Map<Int, ByteArray>,
    isFemale: Boolean,
    onLevelChange: (Int) -> Unit,
    onClassChange: (Int) -> Unit,
    onGenderChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    columns: Int = 7,
) {
    // Whether the grid is open is local UI state. It survives recomposition but is never passed up
    // to the caller.
    var isGridOpen by remember { mutableStateOf(false) }
    // This is null when selectedClassId is not in classes. The header then shows an empty name,
    // while the icon is still looked up by the raw id.
    val selected = classes.firstOrNull { it.id == selectedClassId }

    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        FilterGroup(label = "Niveau") {
            AppNumberField(
                value = level,
                onValueChange = onLevelChange,
                modifier = Modifier.width(LevelFieldWidth),
                range = levelRange,
                contentDescription = "Niveau du personnage",
            )
        }

        FilterGroup(label = "Classe") {
            // Déclencheur : l'icône + le nom de la classe courante — cliquable entièrement.
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .height(filterGroupContentHeight)
                        .clip(frameInnerShape)
                        .clickable { isGridOpen = true }
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = AppTheme.spacing.small),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppGameImage(
                        bytes = classIcons[selectedClassId],
                        contentDescription = selected?.label,
                        size = ClassTileIconSize,
                    )
                    // An empty string keeps the row in place when no class matches.
                    AppText(
                        text = selected?.label ?: "",
                        style = AppTheme.typography.bodySmall,
                    )
                }
                // The menu sits in the same Box as the trigger row, so it opens anchored under the
                // icon and name.
                DropdownMenu(
                    expanded = isGridOpen,
                    onDismissRequest = { isGridOpen = false },
                ) {
                    Column(
                        modifier = Modifier.padding(AppTheme.spacing.small),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    ) {
                        // The grid is laid out as rows of `columns` tiles and the last row takes
                        // the rest, so 18 classes with columns = 7 give rows of 7, 7 and 4.
                        // `chunked` throws for columns of zero or less.
                        classes.chunked(columns).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
                                row.forEach { option ->
                                    ClassPortrait(
                                        option = option,
                                        icon = classIcons[option.id],
                                        isSelected = option.id == selectedClassId,
                                        onClick = {
                                            onClassChange(option.id)
                                            isGridOpen = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        FilterGroup(label = "Genre") {
            SegmentedControl(
                options = listOf(false, true),
                selected = isFemale,
                onSelect = onGenderChange,
                label = { if (it) "F" else "M" },
                fillEqually = false,
            )
        }
    }
}

/** Vignette carrée d'une classe dans la grille. */
@Composable
private fun ClassPortrait(
    option: ClassOption,
    icon: ByteArray?,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .size(ClassTileSize)
            .clip(AppTheme.shapes.small)
            .background(
                if (isSelected) colors.accentMuted else colors.surfaceVariant,
                AppTheme.shapes.small,
            )
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) colors.accent else colors.outline,
                shape = AppTheme.shapes.small,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        AppGameImage(
            bytes = icon,
            contentDescription = option.label,
            size = ClassTileIconSize,
        )
    }
}

/** Largeur du champ Niveau. */
private val LevelFieldWidth = 58.dp

/** Taille d'une vignette de classe dans la grille. */
private val ClassTileSize = 34.dp

/** Taille de l'icône dans une vignette (et dans l'en-tête). */
private val ClassTileIconSize = 28.dp

/** Largeur de référence du panneau. */
val characterPanelRowWidth: Dp = 430.dp
