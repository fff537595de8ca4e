package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Le sélecteur des niveaux d'une difficulté : une rangée de petites puces
 * carrées, l'une par grade, la sélection marquée d'un fond en `accentMuted` et
 * d'une bordure `accent`. Rien n'est affiché quand [grades] est vide.
 *
 * Quand [hint] donne un texte pour un grade, la puce est enveloppée dans un
 * [AppTooltip] qui l'affiche.
 *
 * @param grades les niveaux proposés, servis tels quels.
 * @param selected le niveau en cours de saisie.
 * @param reached le niveau atteint par l'utilisateur, en accentué plus faible ;
 *   aucun par défaut.
 * @param hint le libellé d'un grade quand il y en a un ; pas d'infobulle
 *   sinon.
 */
@Composable
fun GradeSelector(
    grades: List<Int>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    reached: Int? = null,
    hint: (Int) -> String? = { null },
) {
    // Returning before the Row means an empty list emits no layout and no empty selectable group.
    if (grades.isEmpty()) return
    Row(
        modifier = modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Grades are matched by value, so duplicate grades all show as selected together, and a
        // selected value absent from the list selects no tile.
        grades.forEach { grade ->
            val tile = @Composable {
                val isSelected = grade == selected
                val isReached = reached != null && grade == reached
                // Keyed on onSelect and grade, the click lambda keeps its identity across
                // recompositions until either changes.
                val onClick = remember(onSelect, grade) { { onSelect(grade) } }
                GradeTile(grade, isSelected, isReached, onClick)
            }
            val hintText = hint(grade)
            if (hintText == null) tile() else AppTooltip(text = hintText, content = tile)
        }
    }
}

@Composable
private fun GradeTile(grade: Int, isSelected: Boolean, isReached: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    // Only the fill animates; the border and content colours switch at once.
    val container by animateColorAsState(
        targetValue = when {
            isSelected -> colors.accentMuted
            isReached -> colors.surfaceVariant
            else -> colors.surface
        },
        animationSpec = tween(AppTheme.motion.fastMillis),
        label = "GradeFill",
    )
    val borderColor = when {
        isSelected -> colors.accent
        isReached -> colors.accent.copy(alpha = 0.5f)
        else -> colors.outline
    }
    val contentColor = when {
        isSelected -> colors.accent
        isReached -> colors.content
        else -> colors.contentMuted
    }
    AppSurface(
        modifier = Modifier
            .size(TileSize)
            .selectable(
                selected = isSelected,
                interactionSource = interactionSource,
                indication = null,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .pointerHoverIcon(PointerIcon.Hand),
        color = container,
        contentColor = contentColor,
        shape = AppTheme.shapes.extraSmall,
        borderColor = borderColor,
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text = grade.toString(),
            style = AppTheme.typography.code,
            color = contentColor,
            maxLines = 1,
        )
    }
}

private val TileSize = 24.dp
