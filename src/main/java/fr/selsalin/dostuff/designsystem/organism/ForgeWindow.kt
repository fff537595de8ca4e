/*
 * Draws the forge window for one item as a fixed-width column: a header, column headings, the
 * scrollable pool of effects, an exotic section with an add menu, a weight gauge and a
 * cancel/confirm footer. ForgeWindow splits the incoming rows into pool and exotics, then renders
 * both through the same Line, which varies only by whether a remove callback is given. The only
 * local state is the scroll positions and the menu's open flag. Every edit leaves through the
 * callbacks, so the screen changes only when the caller passes back new rows, weight and addable
 * list.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.pointerBarrier
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.designsystem.molecule.DialogFooter
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Fixed width of the whole window; each row gives its label whatever width is left after the icon,
 * stepper and trailing column.
 */
private val ForgeWindowWidth: Dp = 430.dp

/** Marge verticale d'une ligne d'effet. */
private val LineSpacing: Dp = 3.dp

/** Largeur réservée à la colonne de droite d'une ligne : « / naturel » ou le bouton « retirer ». */
private val TrailingWidth: Dp = 46.dp

/**
 * Outer size of the remove button and of its cross icon; the button sits right-aligned inside the
 * TrailingWidth box, so it never widens the row.
 */
private val RemoveSize: Dp = 24.dp
private val RemoveIconSize: Dp = 12.dp

/** Hauteur de la jauge du budget. */
private val GaugeHeight: Dp = 7.dp

/**
 * Fenêtre de forgemagie d'un équipement :
 *
 * - les effets du **pool** sont éditables ; une valeur au-dessus de sa valeur naturelle s'écrit
 *   en couleur d'avertissement, en sourdine en dessous ;
 * - les **exotiques** s'ajoutent par un menu déroulant limité à `addable` et se retirent ligne
 *   par ligne ;
 * - le **poids de forgemagie** se lit dans une jauge contre le budget.
 */
@Composable
public fun ForgeWindow(
    itemName: String,
    itemSubtitle: String,
    itemIcon: ByteArray?,
    rows: List<ForgeRow>,
    weight: Int?,
    budget: Int,
    addable: List<ForgeRow>,
    icons: Map<Int, ByteArray?>,
    onValueChange: (characteristicId: Int, value: Int) -> Unit,
    onAddExotic: (characteristicId: Int) -> Unit,
    onRemoveExotic: (characteristicId: Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val scrollState = rememberScrollState()

    // partition keeps the order of rows in both lists; the first list holds rows whose isExotic is
    // true, so each row appears in exactly one section.
    val (exotics, pool) = rows.partition { it.isExotic }

    // clip comes before background so the fill follows the rounded shape, and it also cuts the
    // children to that shape.
    Column(
        modifier =
            modifier
                .width(ForgeWindowWidth)
                .clip(AppTheme.shapes.medium)
                .background(colors.surfaceElevated)
                .pointerBarrier()
                .border(1.dp, colors.outline, AppTheme.shapes.medium),
    ) {
        Header(itemName, itemSubtitle, itemIcon)

        AppDivider()

        ColumnHeadings()

        AppDivider()

        // Le pool défile au-delà de RollsMaximumHeight.
        Box {
            // Only the pool is capped at RollsMaximumHeight and scrolls; the exotic rows below are
            // laid out at full height, so a long exotic list grows the window instead.
            Column(
                modifier =
                    Modifier
                        .heightIn(max = RollsMaximumHeight)
                        .scrollVeil(scrollState)
                        .verticalScroll(scrollState),
            ) {
                // A null onRemove makes Line show the natural value in the trailing column instead
                // of a remove button.
                pool.forEach { row ->
                    Line(
                        row = row,
                        icon = icons[row.characteristicId],
                        onValueChange = onValueChange,
                        onRemove = null,
                    )
                }
            }
            // matchParentSize gives the overlay the size of the enclosing Box, which the capped
            // column sets, so the scrollbar spans just the visible pool without changing its
            // measurement.
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                AppScrollbar(scrollState = scrollState, modifier = Modifier.fillMaxHeight())
            }
        }

        // ExoticHeading draws its own top divider, so none is added before it here.
        ExoticHeading(addable, onAddExotic)

        // The placeholder only fills an empty section; the add button above it still depends on
        // addable alone.
        if (exotics.isEmpty()) {
            AppText(
                text = "Aucun exotique sur cet équipement.",
                style = AppTheme.typography.bodySmall,
                color = colors.contentMuted,
                modifier = Modifier.padding(horizontal = RowPadding, vertical = AppTheme.spacing.small),
            )
        }
        // Each remove lambda captures its row's id, so onRemoveExotic gets the characteristic id
        // while Line only sees a plain callback.
        exotics.forEach { row ->
            Line(
                row = row,
                icon = icons[row.characteristicId],
                onValueChange = onValueChange,
                onRemove = { onRemoveExotic(row.characteristicId) },
            )
        }

        AppDivider()

        // weight may be null; WeightGauge then shows a full bar in the danger colour.
        WeightGauge(weight = weight, budget = budget)

        DialogFooter("Annuler", "Valider", onCancel, onConfirm)
    }
}

@Composable
private fun Header(
    itemName: String,
    itemSubtitle: String,
    itemIcon: ByteArray?,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding, vertical = AppTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description: the item name next to the image already says what it shows.
        AppGameImage(bytes = itemIcon, contentDescription = null, size = HeaderIconSize)
        Column {
            AppText(itemName, style = AppTheme.typography.titleSmall, maxLines = 1)
            AppText(itemSubtitle, style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentMuted, maxLines = 1)
        }
    }
}

@Composable
private fun ColumnHeadings() {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding, vertical = AppTheme.spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Empty box as wide as a line icon; with the same RowPadding and spacing as Line, it lines
        // up "EFFET" over the effect labels.
        Box(Modifier.width(LineIconSize))
        AppText("EFFET", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle, modifier = Modifier.weight(1f))
        AppText("JET · MAX NATUREL", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
    }
}

@Composable
private fun Line(
    row: ForgeRow,
    icon: ByteArray?,
    onValueChange: (characteristicId: Int, value: Int) -> Unit,
    onRemove: (() -> Unit)?,
) {
    val colors = AppTheme.colors
    // Un exotique est toujours en accent ; une ligne du pool passe en avertissement au-dessus
    // de son naturel et en sourdine en dessous.
    val color =
        when {
            // The exotic test runs first, so an exotic keeps the accent whatever its value. For a
            // pool row with natural 10: value 12 gives warning, 8 gives muted, 10 gives the plain
            // content colour.
            row.isExotic -> colors.accent
            row.value > row.natural -> colors.warning
            row.value < row.natural -> colors.contentMuted
            else -> colors.content
        }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding, vertical = LineSpacing),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(bytes = icon, contentDescription = null, size = LineIconSize)

        // weight(1f) hands the label the leftover width and the ellipsis cuts long labels, so the
        // stepper and trailing column keep the same place on every row.
        AppText(
            text = row.label,
            style = AppTheme.typography.bodySmall,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )

        // The stepper is bounded to 0..maximum and reports through the row's characteristicId;
        // since the shown value is row.value, a change only appears once the caller passes rows
        // with the new value.
        StepperField(
            value = row.value,
            range = 0..row.maximum,
            onValueChange = { onValueChange(row.characteristicId, it) },
            contentDescription = row.label,
            valueColor = color,
        )

        // Le max naturel, ou la sortie pour un exotique : jamais les deux.
        if (onRemove == null) {
            AppText(
                text = "/ ${row.natural}",
                style = AppTheme.typography.code,
                color = colors.contentSubtle,
                textAlign = TextAlign.End,
                modifier = Modifier.width(TrailingWidth),
            )
        } else {
            // The box has the same TrailingWidth as the natural-value text, so steppers line up
            // between pool and exotic rows.
            Box(Modifier.width(TrailingWidth), contentAlignment = Alignment.CenterEnd) {
                AppIconButton(
                    icon = AppIcons.close,
                    contentDescription = "Retirer ${row.label}",
                    onClick = onRemove,
                    size = RemoveSize,
                    iconSize = RemoveIconSize,
                    tint = colors.danger,
                )
            }
        }
    }
}

/**
 * L'entête de la section des exotiques, et son « Ajouter » à menu déroulant qui liste `addable`.
 */
@Composable
private fun ExoticHeading(
    addable: List<ForgeRow>,
    onAddExotic: (characteristicId: Int) -> Unit,
) {
    // The open flag lives here, so recompositions caused by new rows keep the menu as it was until
    // a pick or a dismiss closes it.
    var isOpen by remember { mutableStateOf(false) }
    // Held outside DropdownMenu, so the list keeps its scroll position between openings while
    // ExoticHeading stays composed.
    val scrollState = rememberScrollState()
    AppDivider()
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.surfaceVariant)
                .padding(horizontal = RowPadding, vertical = AppTheme.spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText("EXOTIQUES", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle, modifier = Modifier.weight(1f))

        // The button and the menu share one Box so DropdownMenu is placed against the button.
        Box(contentAlignment = Alignment.TopStart) {
            AppSecondaryButton(
                text = "Ajouter",
                icon = AppIcons.add,
                enabled = addable.isNotEmpty(),
                onClick = { isOpen = true },
            )
            DropdownMenu(expanded = isOpen, onDismissRequest = { isOpen = false }) {
                Column(
                    modifier =
                        Modifier
                            .width(PickerWidth)
                            .heightIn(max = PickerHeight)
                            .scrollVeil(scrollState)
                            .verticalScroll(scrollState)
                            .padding(AppTheme.spacing.small),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A pick closes the menu before reporting the id; selected is always false
                    // since these rows are offers, not current effects.
                    addable.forEach { row ->
                        CheckableRow(
                            label = row.label,
                            selected = false,
                            onClick = {
                                isOpen = false
                                onAddExotic(row.characteristicId)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun WeightGauge(
    weight: Int?,
    budget: Int,
) {
    val colors = AppTheme.colors
    // A null weight counts as over budget; a weight equal to the budget does not.
    val overBudget = weight == null || weight > budget
    // Example: weight 150 with budget 200 fills 0.75; weight 250 gives 1.25, clamped to 1; null
    // fills the whole bar; a budget of 0 or less skips the division and leaves the bar empty.
    val fill = if (weight == null) 1f else if (budget <= 0) 0f else (weight.toFloat() / budget).coerceIn(0f, 1f)

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = RowPadding, vertical = AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            AppText("Poids de forgemagie", style = AppTheme.typography.bodySmall, color = colors.contentMuted, modifier = Modifier.weight(1f))
            // A null weight shows "-", and in the danger colour because overBudget is then true.
            AppText(
                text = weight?.let { forgeWeightText(it) } ?: "-",
                style = AppTheme.typography.code,
                color = if (overBudget) colors.danger else colors.content,
            )
            AppText(" / ${forgeWeightText(budget)}", style = AppTheme.typography.code, color = colors.contentSubtle)
        }

        // The track is clipped to the pill shape, so the inner fill, drawn from the start edge,
        // gets the same rounded ends.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(GaugeHeight)
                    .clip(AppTheme.shapes.pill)
                    .background(colors.surfaceVariant)
                    .border(1.dp, colors.outline, AppTheme.shapes.pill),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(fill)
                        .fillMaxHeight()
                        .background(if (overBudget) colors.danger else colors.accent),
            )
        }
    }
}

/** Le poids de forgemagie se stocke en centièmes : 150 s'écrit `1,5`, 300 s'écrit `3`. */
public fun forgeWeightText(hundredths: Int): String {
    // Integer division and remainder split the hundredths: 305 gives whole 3 and cents 5.
    val whole = hundredths / 100
    val cents = hundredths % 100
    if (cents == 0) return whole.toString()
    // A multiple of ten drops its trailing zero: 150 gives "1,5". Otherwise two digits are kept:
    // 305 gives "3,05" and 325 gives "3,25". The decimal comma is fixed, not taken from the
    // locale.
    val fraction = if (cents % 10 == 0) (cents / 10).toString() else cents.toString().padStart(2, '0')
    return "$whole,$fraction"
}

/**
 * Height above which the pool list stops growing and scrolls.
 */
private val RollsMaximumHeight: Dp = 300.dp

private val RowPadding: Dp = 14.dp

private val HeaderIconSize: Dp = 34.dp

private val LineIconSize: Dp = 18.dp

/**
 * Width and maximum height of the add menu's list; past that height the list scrolls.
 */
private val PickerWidth: Dp = 300.dp

private val PickerHeight: Dp = 340.dp
