package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppColorScheme
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/**
 * Bouton principal — action majeure d'un écran. Remplissage
 * [Accent][AppTheme.colors] au repos, passage en [AppColorScheme.accentHover] puis
 * [AppColorScheme.accentPressed] via les interactions, conteneur à 38 % de son opacité lorsque
 * [enabled] est `false` (le texte devient [AppColorScheme.onAccent] à 38 % d'opacité).
 *
 * @param text texte du bouton.
 * @param onClick action au clic.
 * @param modifier modificateur de mise en page.
 * @param enabled active/désactive le bouton.
 * @param leadingIcon ressource d'icône affichée avant le libellé, optionnelle.
 * @param trailingIcon ressource d'icône affichée après le libellé, optionnelle.
 * @param icon autre nom de [leadingIcon], utilisé quand celui-ci est absent.
 * @param variant remplissage : accent ([ButtonVariant.Primary]) ou un rôle plus discret.
 * @param size hauteur minimale du bouton.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: DrawableResource? = null,
    trailingIcon: DrawableResource? = null,
    icon: DrawableResource? = null,
    variant: ButtonVariant = ButtonVariant.Primary,
    size: ButtonSize = ButtonSize.Medium,
) {
    val colors = AppTheme.colors
    // Primary is the accent fill; the other variants reuse the secondary and text-button roles.
    val (container, hover, pressed) = when (variant) {
        ButtonVariant.Primary -> Triple(colors.accent, colors.accentHover, colors.accentPressed)
        ButtonVariant.Tonal -> Triple(colors.accentMuted, colors.controlHover.compositeOver(colors.accentMuted), colors.controlPressed.compositeOver(colors.accentMuted))
        ButtonVariant.Subtle -> Triple(colors.surfaceVariant, colors.surfaceElevated, colors.surface)
        ButtonVariant.Outlined, ButtonVariant.Ghost -> Triple(Color.Transparent, colors.controlHover, colors.controlPressed)
    }
    ButtonCore(
        label = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        container = container,
        containerHover = hover,
        containerPressed = pressed,
        contentColor = when (variant) {
            ButtonVariant.Primary -> colors.onAccent
            ButtonVariant.Tonal, ButtonVariant.Ghost -> colors.accent
            ButtonVariant.Subtle, ButtonVariant.Outlined -> colors.content
        },
        borderColor = if (variant == ButtonVariant.Outlined) colors.outline else null,
        leadingIcon = leadingIcon ?: icon,
        trailingIcon = trailingIcon,
        minHeight = size.height,
    )
}

/** Style de remplissage de [AppButton]. */
enum class ButtonVariant { Primary, Tonal, Outlined, Ghost, Subtle }

/** Hauteur minimale de [AppButton]. */
enum class ButtonSize(val height: Dp) { Medium(34.dp) }

/**
 * Bouton secondaire — action majeure mais non primaire. Remplissage
 * [AppColorScheme.surfaceVariant] avec contour [AppColorScheme.outline] au repos,
 * [AppColorScheme.surfaceElevated] au survol, [AppColorScheme.surface] à l'appui, et conteneur à
 * 38 % de son opacité lorsque [enabled] est `false`.
 *
 * @param text texte du bouton.
 * @param onClick action au clic.
 * @param modifier modificateur de mise en page.
 * @param enabled active/désactive le bouton.
 * @param leadingIcon ressource d'icône affichée avant le libellé, optionnelle.
 * @param trailingIcon ressource d'icône affichée après le libellé, optionnelle.
 * @param icon autre nom de [leadingIcon], utilisé quand celui-ci est absent.
 */
@Composable
fun AppSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: DrawableResource? = null,
    trailingIcon: DrawableResource? = null,
    icon: DrawableResource? = null,
) {
    val colors = AppTheme.colors
    ButtonCore(
        label = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        container = colors.surfaceVariant,
        containerHover = colors.surfaceElevated,
        containerPressed = colors.surface,
        contentColor = colors.content,
        borderColor = colors.outline,
        leadingIcon = leadingIcon ?: icon,
        trailingIcon = trailingIcon,
    )
}

/**
 * Bouton tertiaire (lien/texte) — action minimale, sans remplissage ni contour. Texte
 * [AppColorScheme.accent] au repos, fond [AppColorScheme.controlHover] au survol,
 * [AppColorScheme.controlPressed] à l'appui, et fond transparent lorsque [enabled] est `false`.
 *
 * @param text texte du bouton.
 * @param onClick action au clic.
 * @param modifier modificateur de mise en page.
 * @param enabled active/désactive le bouton.
 * @param leadingIcon ressource d'icône affichée avant le libellé, optionnelle.
 * @param trailingIcon ressource d'icône affichée après le libellé, optionnelle.
 */
@Composable
fun AppTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: DrawableResource? = null,
    trailingIcon: DrawableResource? = null,
) {
    val colors = AppTheme.colors
    ButtonCore(
        label = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        container = Color.Transparent,
        containerHover = colors.controlHover,
        containerPressed = colors.controlPressed,
        contentColor = colors.accent,
        borderColor = null,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
    )
}

/**
 * Noyau partagé des trois variantes de bouton : conteneur [animateColorAsState] entre
 * [container]/[containerHover]/[containerPressed] selon les interactions, contour optionnel,
 * surface cliquable sans ondulation et à curseur "main" lorsqu'elle est active, puis rangée
 * centrée (icône de tête, libellé, icône de queue).
 */
@Composable
private fun ButtonCore(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    container: Color,
    containerHover: Color,
    containerPressed: Color,
    contentColor: Color,
    borderColor: Color?,
    leadingIcon: DrawableResource?,
    trailingIcon: DrawableResource?,
    minHeight: Dp = ButtonSize.Medium.height,
) {
    val spacing = AppTheme.spacing
    val shape = AppTheme.shapes.small
    // Remembered so hover and press state survive recomposition instead of restarting with a fresh
    // source.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()

    // Disabled is checked first so leftover hover or press state never tints an inactive button.
    // Pressed comes before hovered because a mouse press usually keeps the pointer hovering too.
    val target = when {
        !enabled -> container
        pressed -> containerPressed
        hovered -> containerHover
        else -> container
    }
    // The fill also animates back to the resting container when the button becomes disabled,
    // because the target is then the plain container.
    val fill by animateColorAsState(
        targetValue = target,
        animationSpec = tween(AppTheme.motion.fastMillis),
        label = "AppButtonFill",
    )

    // Disabled fill scales the current alpha instead of replacing it, so a transparent container
    // stays invisible (0 × 0.38 = 0) while an opaque accent drops to 0.38. Content alpha is set
    // outright to 0.38, whatever its enabled alpha.
    val resolvedFill = if (enabled) fill else fill.copy(alpha = fill.alpha * 0.38f)
    val resolvedContent = if (enabled) contentColor else contentColor.copy(alpha = 0.38f)

    // The clip comes before the background so the fill follows the shape. The border is chained
    // after the fill, so it draws on top of it.
    var sizedModifier = modifier
        .clip(shape)
        .background(resolvedFill, shape)
    if (borderColor != null) {
        sizedModifier = sizedModifier.border(width = 1.dp, color = borderColor, shape = shape)
    }

    // The ripple is turned off; the animated fill is the only press and hover feedback. That only
    // works because this is the same interactionSource collected above, so another source here
    // would freeze the fill at its resting colour.
    sizedModifier = sizedModifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick,
    )
    // The hand cursor is only added while enabled; a disabled button keeps the default pointer.
    if (enabled) {
        sizedModifier = sizedModifier.pointerHoverIcon(PointerIcon.Hand)
    }

    // The padding sits inside the background and clickable modifiers, so the padded area is filled
    // and clickable. The 34dp minimum height includes that padding.
    Row(
        modifier = sizedModifier
            .defaultMinSize(minHeight = minHeight)
            .padding(horizontal = spacing.large, vertical = spacing.small),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icons get no content description, so the label is the only text exposed to
        // accessibility. Both icons share the content tint at 16dp.
        if (leadingIcon != null) {
            AppIcon(icon = leadingIcon, contentDescription = null, tint = resolvedContent, size = 16.dp)
        }
        // The label stays on one line and is cut with an ellipsis when space runs out, which keeps
        // the button height stable.
        AppText(
            text = label,
            style = AppTheme.typography.label,
            color = resolvedContent,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (trailingIcon != null) {
            AppIcon(icon = trailingIcon, contentDescription = null, tint = resolvedContent, size = 16.dp)
        }
    }
}
