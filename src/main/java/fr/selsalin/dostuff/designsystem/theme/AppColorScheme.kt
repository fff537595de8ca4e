package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * App-wide colour roles, grouped by intent:
 *
 * - **Surfaces** – [background], [surface], [surfaceVariant], [surfaceElevated].
 * - **Outline** – [outline] (control borders), [outlineVariant] (hairline dividers/strokes).
 * - **Content** – [content] (primary), [contentMuted] (secondary), [contentSubtle] (tertiary).
 * - **Accent** – [accent] and its [accentHover]/[accentPressed] states, [accentMuted] tint,
 *   and [onAccent] (text on an accent fill).
 * - **Semantic** – [danger], [warning], [success], each with a muted tint and a text
 *   colour for use on their own fill.
 * - **Title bar** – [titleBar]/[titleBarInactive] and their content colours.
 * - **Interaction** – [controlHover]/[controlPressed] and their danger variants, [focusRing],
 *   and the [scrim]/[scrollVeil] overlays.
 */
@Immutable
data class AppColorScheme(
    val isDark: Boolean,
    // Surfaces
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val surfaceElevated: Color,
    // Outline
    val outline: Color,
    val outlineVariant: Color,
    // Content
    val content: Color,
    val contentMuted: Color,
    val contentSubtle: Color,
    // Accent
    val accent: Color,
    val accentHover: Color,
    val accentPressed: Color,
    val accentMuted: Color,
    val onAccent: Color,
    // Semantic
    val danger: Color,
    val dangerMuted: Color,
    val onDanger: Color,
    val warning: Color,
    val warningMuted: Color,
    private val onWarning: Color,
    val success: Color,
    val successMuted: Color,
    private val onSuccess: Color,
    // Title bar
    val titleBar: Color,
    val titleBarInactive: Color,
    val titleBarContent: Color,
    val titleBarContentInactive: Color,
    // Controls
    val controlHover: Color,
    val controlPressed: Color,
    val controlDangerHover: Color,
    val controlDangerPressed: Color,
    val controlDangerContent: Color,
    // Focus + overlays
    val focusRing: Color,
    val scrim: Color,
    val scrollVeil: Color,
)
