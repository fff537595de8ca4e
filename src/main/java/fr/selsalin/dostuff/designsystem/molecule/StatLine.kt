/*
 * Draws one stat as a single fixed-height row: an optional removal marker and a game icon, the
 * value, the label, then an optional forged value and an optional trailing icon. The flags only
 * pick colours or show and hide pieces, and nothing is kept between calls.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
fun StatLine(
    value: String,
    label: String,
    iconBytes: ByteArray?,
    modifier: Modifier = Modifier,
    isPenalty: Boolean = false,
    showsRemoval: Boolean = false,
    forgedValue: String? = null,
    isExotic: Boolean = false,
    trailingIconBytes: ByteArray? = null,
) {
    val colors = AppTheme.colors
    // The 24 dp height is chained onto the caller's modifier, so stacked stat lines share the same
    // height.
    Row(
        modifier.height(24.dp),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Un retrait affiche une icône « moins » en rouge devant l'icône.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showsRemoval) {
                AppIcon(
                    icon = AppIcons.minimize,
                    contentDescription = null,
                    size = 9.dp,
                    tint = colors.danger,
                )
            }
            // The leading image is composed on every call, even when iconBytes is null.
            AppGameImage(
                bytes = iconBytes,
                contentDescription = null,
                size = 16.dp,
            )
        }
        // Exotic is checked before penalty, so a value that is both shows in accent, not danger.
        // Only a value with neither flag uses success. The 64 dp minimum width plus end alignment
        // makes short values in stacked lines end on the same right edge as longer ones, for
        // example "+5" above "+120".
        AppText(
            text = value,
            style = AppTheme.typography.code,
            color = when {
                isExotic -> colors.accent
                isPenalty -> colors.danger
                else -> colors.success
            },
            textAlign = TextAlign.End,
            maxLines = 1,
            modifier = Modifier.widthIn(min = 64.dp),
        )
        AppText(
            text = label,
            style = AppTheme.typography.bodyMedium,
            // L'exotique teinte aussi le nom.
            color = if (isExotic) colors.accent else colors.content,
            maxLines = 1,
        )
        // Valeur forgée après le nom, en warning.
        if (forgedValue != null) {
            AppText(
                text = forgedValue,
                style = AppTheme.typography.code,
                color = colors.warning,
                maxLines = 1,
            )
        }
        // Unlike the leading icon, this image is only composed when bytes are given, so a null
        // leaves no empty slot and no extra spacing.
        if (trailingIconBytes != null) {
            AppGameImage(
                bytes = trailingIconBytes,
                contentDescription = null,
                size = 16.dp,
            )
        }
    }
}
