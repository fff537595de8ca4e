/*
 * Edits a set of per-characteristic forgemagic values through a stateless panel. The caller
 * supplies the entries and receives every edit through onChange, and the display only changes once
 * the caller passes back updated entries. ForgemagicPanel shows a header with an add button and,
 * below it, one chip for each nonzero value. The private Picker owns only the open flag and the
 * scroll position of its dropdown. Both the chips and the picker report an edit as a
 * characteristic id plus the new absolute value, where 0 means cleared.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppNumberField
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.designsystem.molecule.FilterChip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Panneau de forgemagie globale : le bouton « Ajouter » ouvre un menu déroulant (scrollable) qui liste
 * chaque caractéristique avec une case à cocher et un champ de valeur. Les forgemagies actives sont
 * rappelées en dessous sous forme de chips ; toucher une chip la remet à zéro.
 *
 * @param entries liste des caractéristiques (`value` = forgemagie en cours).
 * @param onChange `onChange(characteristicId, newValue)`.
 */
@Composable
@Suppress("LongMethod")
fun ForgemagicPanel(
    entries: List<ForgemagicEntry>,
    onChange: (characteristicId: Int, value: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An entry counts as applied whenever its value is nonzero, so negative values also get a
    // chip; the same rule drives the picker's checkbox state.
    val applied = entries.filter { it.value != 0 }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("Forgemagie globale", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
            // A weighted empty box takes all leftover width, pushing the picker button to the
            // right edge of the row.
            Box(Modifier.weight(1f))
            Picker(entries = entries, onChange = onChange)
        }

        // The chip row is left out entirely when nothing is applied, so no empty spacing is added
        // under the header.
        if (applied.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            ) {
                // Negative values already carry their minus sign after string conversion, so only
                // positive values get a prefix: 5 shows as "+5" and -3 shows as "-3".
                applied.forEach { entry ->
                    val signed = if (entry.value > 0) "+${entry.value}" else "${entry.value}"
                    // Removing a chip does not delete the entry; it reports value 0, which makes
                    // the chip disappear once the caller recomposes with updated entries.
                    FilterChip(label = entry.label, onRemove = { onChange(entry.characteristicId, 0) }, value = signed)
                }
            }
        }
    }
}

/**
 * The value field keeps this fixed width, and the weighted checkbox label takes the rest of each
 * row.
 */
private val ValueWidth = 58.dp
private val PickerWidth = 300.dp
/**
 * This is the maximum menu height; longer lists scroll inside the menu instead of growing it.
 */
private val PickerHeight = 360.dp

@Composable
private fun Picker(
    entries: List<ForgemagicEntry>,
    onChange: (characteristicId: Int, value: Int) -> Unit,
) {
    // The open flag lives only here, and only dismissal resets it, so ticking a box or typing a
    // value leaves the menu open.
    var isOpen by remember { mutableStateOf(false) }
    // The scroll state is remembered outside the menu content, so the scroll position is kept
    // across closing and reopening while the picker stays composed; the same state goes to both
    // scrollVeil and verticalScroll.
    val scrollState = rememberScrollState()
    Box {
        AppSecondaryButton(text = "Ajouter", onClick = { isOpen = true }, icon = AppIcons.add)

        DropdownMenu(expanded = isOpen, onDismissRequest = { isOpen = false }) {
            // Padding comes after verticalScroll, so it surrounds the scrolled content rather than
            // the viewport.
            Column(
                modifier = Modifier
                    .width(PickerWidth)
                    .heightIn(max = PickerHeight)
                    .scrollVeil(scrollState)
                    .verticalScroll(scrollState)
                    .padding(AppTheme.spacing.small),
            ) {
                // Rows read entry.value directly and keep no local copy. Ticking a cleared entry
                // reports 1, and unticking any nonzero entry, negative included, reports 0.
                entries.forEach { entry ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                    ) {
                        // Case à gauche, valeur de forgemagie à droite.
                        CheckableRow(
                            label = entry.label,
                            selected = entry.value != 0,
                            onClick = { onChange(entry.characteristicId, if (entry.value == 0) 1 else 0) },
                            modifier = Modifier.weight(1f),
                        )
                        // Typed numbers are passed through unchanged, so typing 0 clears the
                        // characteristic just like unticking it, and any nonzero number ticks the
                        // box.
                        AppNumberField(
                            value = entry.value,
                            onValueChange = { onChange(entry.characteristicId, it) },
                            modifier = Modifier.width(ValueWidth),
                            contentDescription = "Forgemagie de ${entry.label}",
                        )
                    }
                }
            }
        }
    }
}
