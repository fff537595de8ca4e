package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/**
 * Champ de saisie : coins `small`, hauteur minimale de 36dp, texte en `bodyMedium` et label
 * facultatif au-dessus en `labelSmall` secondaire. Conteneur pleine largeur ;
 * l'appelant fixe la largeur via [modifier].
 *
 * @param value valeur saisie.
 * @param onValueChange callback de modification.
 * @param modifier modificateur appliqué au conteneur.
 * @param enabled champ éditable ou non.
 * @param readOnly lecture seule (focusable, non éditable).
 * @param label libellé au-dessus du champ (optionnel).
 * @param placeholder texte indicatif si la valeur est vide (optionnel).
 * @param supportingText ligne d'aide sous le champ (optionnel).
 * @param isError état d'erreur (bordure `danger`, texte de support en `danger`).
 * @param singleLine mono-ligne ou multi-ligne.
 * @param leadingIcon icône décorative à gauche (optionnel).
 * @param trailingIcon icône à droite ; cliquable si [onTrailingIconClick] fourni (optionnel).
 * @param onTrailingIconClick action de l'icône de fin, l'icône devient un bouton.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    supportingText: String? = null,
    isError: Boolean = false,
    singleLine: Boolean = true,
    leadingIcon: DrawableResource? = null,
    trailingIcon: DrawableResource? = null,
    onTrailingIconClick: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    val typography = AppTheme.typography
    val shape = AppTheme.shapes.small

    // Shared with BasicTextField so its focus events reach isFocused. Without it the border would
    // never switch to the focused style.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Error wins over focus, so a focused field in error keeps the danger color. Only the width
    // still changes to 2dp when focused.
    val borderColor: Color = when {
        isError -> colors.danger
        isFocused -> colors.accent
        else -> colors.outline
    }
    // Disabled fields drop to the plain surface color, and their text to contentSubtle, so they
    // read as inactive.
    val containerColor: Color = if (enabled) colors.surfaceVariant else colors.surface
    val textColor: Color = if (enabled) colors.content else colors.contentSubtle

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.extraSmall),
    ) {
        // With no label, nothing is emitted, so the spacedBy gap above the field disappears too.
        if (label != null) {
            AppText(
                text = label,
                style = typography.labelSmall,
                color = colors.contentMuted,
            )
        }
        // maxLines must stay 1 when singleLine is true; Int.MAX_VALUE lets multi-line fields grow
        // without limit.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = readOnly,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
            interactionSource = interactionSource,
            textStyle = typography.bodyMedium.copy(color = textColor),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .clip(shape)
                        .background(containerColor, shape)
                        .border(width = if (isFocused) 2.dp else 1.dp, color = borderColor, shape = shape)
                        .defaultMinSize(minHeight = 36.dp)
                        .padding(horizontal = spacing.medium, vertical = spacing.small),
                    horizontalArrangement = Arrangement.spacedBy(spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (leadingIcon != null) {
                        AppIcon(
                            icon = leadingIcon,
                            contentDescription = null,
                            size = 16.dp,
                            tint = colors.contentMuted,
                        )
                    }
                    // weight(1f) gives the text all width left between the icons. Placeholder and
                    // inner field share this Box, so the cursor is drawn over the placeholder.
                    Box(
                        modifier = Modifier.weight(1f),
                    ) {
                        // The placeholder shows whenever the value is empty, focused or not, and
                        // stays one line even for multi-line fields.
                        if (value.isEmpty() && placeholder != null) {
                            AppText(
                                text = placeholder,
                                style = typography.bodyMedium,
                                color = colors.contentSubtle,
                                maxLines = 1,
                            )
                        }
                        innerTextField()
                    }
                    // A click handler turns the icon into a 22dp pill button around the same 16dp
                    // glyph. Otherwise it is a plain 16dp icon.
                    if (trailingIcon != null) {
                        if (onTrailingIconClick != null) {
                            AppIconButton(
                                icon = trailingIcon,
                                contentDescription = null,
                                onClick = onTrailingIconClick,
                                size = 22.dp,
                                iconSize = 16.dp,
                                shape = AppTheme.shapes.pill,
                            )
                        } else {
                            AppIcon(
                                icon = trailingIcon,
                                contentDescription = null,
                                size = 16.dp,
                                tint = colors.contentMuted,
                            )
                        }
                    }
                }
            },
        )
        // Only the supporting text follows isError; the label keeps contentMuted.
        if (supportingText != null) {
            AppText(
                text = supportingText,
                style = typography.labelSmall,
                color = if (isError) colors.danger else colors.contentSubtle,
            )
        }
    }
}
