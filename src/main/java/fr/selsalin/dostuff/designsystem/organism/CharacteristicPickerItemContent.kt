/*
 * Renders one characteristic picker row. An option counts as picked when its id is a key in the
 * thresholds map, and its threshold stepper shows only then. Toggles and threshold changes go back
 * to the caller by option id, and the map is never changed here.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow

class CharacteristicPickerItemContent(
    private val items: List<Any?>,
    private val thresholds: Map<Int, Int>,
    private val onToggle: (Int) -> Unit,
    private val onThresholdChange: (Int, Int) -> Unit,
) {
    // One lazy list row: the checkable characteristic and, once picked, its threshold stepper.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item at this index is not a CharacteristicOption.
        val option = items[index] as CharacteristicOption
        val selected = thresholds.containsKey(option.id)
        val label = option.name
        // Keyed on onToggle and option, so the lambda is rebuilt only when either one changes.
        val toggleAction = remember(onToggle, option) { { onToggle(option.id) } }
        CheckableRow(
            label = label,
            checked = selected,
            onToggle = toggleAction,
            image = option.iconBytes,
            itemCount = option.itemCount,
            belowContent = {
                if (selected) {
                    // getValue cannot throw here, because selected already confirmed the key
                    // exists.
                    val value = thresholds.getValue(option.id)
                    val onChange = remember(onThresholdChange, option) { { newValue: Int -> onThresholdChange(option.id, newValue) } }
                    ThresholdStepper(value, onChange)
                }
            },
        )
    }
}
