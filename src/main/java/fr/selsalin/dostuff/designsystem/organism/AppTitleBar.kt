/*
 * Draws a desktop window title bar in Compose: a fixed-height box whose background animates
 * between the theme's active and inactive title bar colors. Inside it, one row holds a weighted
 * caption area with the title, a row of caller-supplied actions, and the window control buttons. A
 * divider is laid over the bottom edge. Minimize, maximize and close clicks leave only through the
 * three callbacks. The caller passes captionModifier to make the title area the drag region.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.molecule.TitleBarTitle
import fr.selsalin.dostuff.designsystem.molecule.WindowControls
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Barre de titre unifiée desktop : drag-region + titre + actions + contrôles de fenêtre custom.
 *
 * @param showWindowControls Affiche ou non les `WindowControls`.
 * @param controlsStartInset Inset horizontal de début de la rangée.
 * @param controlsEndInset Inset horizontal de fin de la rangée.
 * @param captionModifier Modifier appliqué à la zone de titre (drag-zone). Optionnel.
 */
@Composable
fun AppTitleBar(
    title: String,
    onMinimize: () -> Unit,
    onToggleMaximize: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    isActive: Boolean = true,
    isMaximized: Boolean = false,
    showWindowControls: Boolean = true,
    controlsStartInset: Dp = 0.dp,
    controlsEndInset: Dp = 0.dp,
    captionModifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val color = AppTheme.colors
    val tokens = AppTheme.titleBar
    // The fill fades to its new color over the theme's normal motion duration whenever isActive
    // flips, instead of switching at once.
    val background by animateColorAsState(
        targetValue = if (isActive) color.titleBar else color.titleBarInactive,
        animationSpec = tween(AppTheme.motion.normalMillis),
        label = "AppTitleBarFill",
    )

    // Box stacks its children, so the divider is drawn over the row's bottom edge and adds no
    // height to the bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(tokens.height)
            .background(background),
    ) {
        // One alpha on this row dims the title, actions and controls together to 60% when
        // inactive. Insets are applied inside the background, so the fill still spans the full
        // width while the content shifts.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (isActive) 1f else 0.6f)
                .padding(start = controlsStartInset, end = controlsEndInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Couche drag (caption) sur tout le milieu — les actions et contrôles, à côté, restent cliquables.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(captionModifier),
                contentAlignment = Alignment.CenterStart,
            ) {
                TitleBarTitle(
                    title = title,
                    subtitle = subtitle,
                    isActive = isActive,
                    modifier = Modifier.padding(horizontal = tokens.horizontalPadding),
                )
            }
            // This row only takes the width of its content. The caption's weight(1f) takes what is
            // left: with an 800dp bar, 100dp of actions and 140dp of controls, the caption gets
            // 560dp minus the insets.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(horizontal = AppTheme.spacing.extraSmall),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Actions run in RowScope, so callers can use row modifiers such as align or
                // weight.
                actions()
            }
            // Visibility is handed to WindowControls through visible rather than by skipping this
            // call here.
            WindowControls(
                onMinimize = onMinimize,
                onToggleMaximize = onToggleMaximize,
                onClose = onClose,
                isMaximized = isMaximized,
                visible = showWindowControls,
                tint = if (isActive) color.titleBarContent else color.titleBarContentInactive,
                modifier = Modifier.fillMaxHeight(),
            )
        }
        // Séparateur en bas.
        AppDivider(
            modifier = Modifier.align(Alignment.BottomStart),
            color = color.outlineVariant,
        )
    }
}
