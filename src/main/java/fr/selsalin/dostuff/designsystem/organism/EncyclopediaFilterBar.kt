package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppTextField
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.SlotToggleButton
import fr.selsalin.dostuff.designsystem.molecule.ToggleChip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Filter bar hosting the "Afficher" family toggles, the free-text search field and, in
 * the same row, the item-slot toggle buttons.
 *
 * It also exposes the "Caractéristiques" button, shown only when `onOpenCharacteristics`
 * is not null (with the active count in its label). An empty slot list hides the slot
 * buttons entirely.
 *
 * The optional global resource-types and appearance-types buttons each get their own
 * overlay slot, and [overlay] is drawn over the filter row.
 */
@Composable
fun EncyclopediaFilterBar(
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    families: List<FamilyOption>,
    selectedFamilyIds: Set<String>,
    onFamilyToggle: (id: String, active: Boolean) -> Unit,
    slots: List<SlotOption>,
    selectedSlotIds: Set<String>,
    onSlotToggle: (id: String, active: Boolean) -> Unit,
    onSlotTypesRequested: (slotId: String) -> Unit,
    characteristicCount: Int,
    onOpenCharacteristics: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /** Label of the global resource-types button. null = no global resource-types button. */
    resourceTypesLabel: String? = null,
    onOpenResourceTypes: () -> Unit = {},
    /** Same for the global appearance-types button. */
    appearanceTypesLabel: String? = null,
    onOpenAppearanceTypes: () -> Unit = {},
    /** Popover slot rendered over the filter row, inside the box that holds it. */
    overlay: @Composable () -> Unit = {},
    /** Separate overlay slot for the global resource-types popover, rendered in the same
     *  box as its button. */
    resourceTypesOverlay: @Composable () -> Unit = {},
    /** Same, for the global appearance-types popover rendered with its own button. */
    appearanceTypesOverlay: @Composable () -> Unit = {},
) {
    val spacing = AppTheme.spacing
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        FilterGroup(
            label = "Afficher",
            modifier = Modifier.padding(start = spacing.medium, top = spacing.small, end = spacing.small, bottom = spacing.small),
        ) {
            // Active state comes only from selectedFamilyIds, and the chip reports the requested
            // state back. Families sharing an id toggle together.
            families.forEach { family ->
                ToggleChip(
                    label = family.label,
                    selected = family.id in selectedFamilyIds,
                    onSelectedChange = { active -> onFamilyToggle(family.id, active) },
                )
            }
        }
        // The family group keeps its intrinsic width; the rest of the row takes the
        // remaining space.
        Box(Modifier.weight(1f)) {
            // The overlay is called after this Row inside the same Box, so it is drawn on top of
            // the whole filter row and is laid out against the Box bounds, not the Row.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = spacing.small, end = spacing.medium, bottom = spacing.small),
                horizontalArrangement = Arrangement.spacedBy(spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The search state is owned by the caller. The clear icon and its click exist only
                // for non-empty text, and clearing goes through onSearchTextChange("").
                AppTextField(
                    value = searchText,
                    onValueChange = onSearchTextChange,
                    placeholder = "Rechercher un item…",
                    leadingIcon = AppIcons.search,
                    trailingIcon = if (searchText.isNotEmpty()) AppIcons.close else null,
                    onTrailingIconClick = if (searchText.isNotEmpty()) { { onSearchTextChange("") } } else null,
                    modifier = Modifier.width(300.dp),
                )
                // Skipping the empty Row keeps an empty child out of the outer row, which would
                // otherwise still receive a spacedBy gap.
                if (slots.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacing.extraSmall),
                    ) {
                        slots.forEach { slot ->
                            SlotToggleButton(
                                label = slot.label,
                                iconBytes = slot.iconBytes ?: ByteArray(0),
                                selected = slot.id in selectedSlotIds,
                                onSelectedChange = { active -> onSlotToggle(slot.id, active) },
                                onOpenTypes = if (slot.hasTypes) { { onSlotTypesRequested(slot.id) } } else null,
                                narrowedCount = slot.narrowedCount,
                            )
                        }
                    }
                }
                if (onOpenCharacteristics != null) {
                    // The count appears only when non-zero. For example, 0 gives
                    // "Caractéristiques" and 3 gives "Caractéristiques (3)".
                    AppButton(
                        text = if (characteristicCount == 0) "Caractéristiques" else "Caractéristiques ($characteristicCount)",
                        onClick = onOpenCharacteristics,
                        leadingIcon = AppIcons.filter,
                    )
                }
                // Global resource-types button, with its popover anchored in the same box.
                if (resourceTypesLabel != null) {
                    Box {
                        AppButton(
                            text = resourceTypesLabel,
                            onClick = onOpenResourceTypes,
                            leadingIcon = AppIcons.filter,
                        )
                        // Called after the button in the same Box, so the popover paints above the
                        // button and takes that Box as its anchor; moving it elsewhere changes
                        // what it is placed relative to.
                        resourceTypesOverlay()
                    }
                }
                if (appearanceTypesLabel != null) {
                    Box {
                        AppButton(
                            text = appearanceTypesLabel,
                            onClick = onOpenAppearanceTypes,
                            leadingIcon = AppIcons.filter,
                        )
                        // Same ordering as the resource-types overlay: it must come after its
                        // button to be drawn over it.
                        appearanceTypesOverlay()
                    }
                }
            }
            // General overlay, drawn in the box over the filter row.
            overlay()
        }
    }
}
