package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun DescriptionText(text: String, modifier: Modifier = Modifier) {
    AppText(
        text = text,
        modifier = modifier,
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentSubtle,
    )
}

@Composable
private fun HeaderIdentity(detail: EquipmentDetailModel) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = detail.name,
            style = AppTheme.typography.titleLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The restriction badge appears only when a label exists and stays on one line.
        detail.restrictionLabel?.let { warning ->
            AppText(
                text = warning,
                modifier = Modifier
                    .clip(AppTheme.shapes.extraSmall)
                    .background(colors.dangerMuted, AppTheme.shapes.extraSmall)
                    .padding(horizontal = spacing.extraSmall),
                style = AppTheme.typography.labelSmall,
                color = colors.danger,
                maxLines = 1,
            )
        }
    }
    // This function emits several sibling rows and texts without a wrapping container, so the
    // caller's layout decides how they stack.
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Le type et l'emplacement ne font pas doublon : quand l'emplacement
        // porte le même nom que le type, on omet la portion d'emplacement.
        val category = buildString {
            append(detail.typeName)
            val slot = detail.slotName
            // A null slot leaves only the type name, and the match ignores case: type "Anneau"
            // with slot "anneau" gives "Anneau", while slot "Cou" gives "Anneau · Cou".
            if (slot != null && !slot.equals(detail.typeName, ignoreCase = true)) {
                append(" · ").append(slot)
            }
        }
        AppText(
            text = category,
            style = AppTheme.typography.bodySmall,
            color = colors.contentMuted,
            maxLines = 1,
        )
        HeaderFact(detail.levelIcon, "Niveau ${detail.level}")
        // Weight appears only when it is non-null, and zero still shows as "0 pods", while the
        // level fact is always shown.
        detail.weight?.let { HeaderFact(detail.weightIcon, "$it pods") }
        detail.setName?.let { set ->
            HeaderFact(detail.setIcon, set, colors.warning)
        }
    }
    detail.weaponSummary?.let { summary ->
        AppText(
            text = summary,
            style = AppTheme.typography.bodySmall,
            color = colors.contentMuted,
        )
    }
}
