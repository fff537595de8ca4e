package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw colour primitives: the monochrome ink/paper scale plus the tinted accents.
 */
internal object Palette {

    // Monochrome ink & paper scale.
    val Ink950 = Color(0xFF0A0C10)
    /**
     * Ink shades run from dark to light as the number falls, from Ink950 (0x0A0C10) down to Ink50
     * (0xF3F5F8). The leading FF in every value makes it fully opaque.
     */
    val Ink900 = Color(0xFF0F131A)
    val Ink850 = Color(0xFF141922)
    val Ink800 = Color(0xFF1A202A)
    val Ink700 = Color(0xFF232A36)
    private val Ink600 = Color(0xFF2F3846)
    val Ink500 = Color(0xFF445062)
    val Ink400 = Color(0xFF6B7787)
    val Ink300 = Color(0xFF8D98A8)
    private val Ink200 = Color(0xFFB6BFCB)
    val Ink150 = Color(0xFFD3DAE3)
    val Ink100 = Color(0xFFE4E9EF)
    val Ink50 = Color(0xFFF3F5F8)

    // Tinted accent ramps — one bright and one deep shade per hue.
    val BlueBright = Color(0xFF60A5FA)
    /**
     * Each Bright shade is lighter than its Deep partner, e.g. BlueBright 0x60A5FA against
     * BlueDeep 0x2563EB.
     */
    val BlueDeep = Color(0xFF2563EB)
    val VioletBright = Color(0xFFA78BFA)
    val VioletDeep = Color(0xFF7C3AED)
    val EmeraldBright = Color(0xFF34D399)
    val EmeraldDeep = Color(0xFF047857)
    val AmberBright = Color(0xFFFBBF24)
    val AmberDeep = Color(0xFFB45309)
    val RoseBright = Color(0xFFFB7185)
    val RoseDeep = Color(0xFFE11D48)
    val RedBright = Color(0xFFF87171)
    val RedDeep = Color(0xFFDC2626)

    // Window-close control colours.
    val CloseRed = Color(0xFFE81123)
    /**
     * Darker than CloseRed, so a press reads as deeper.
     */
    val CloseRedPressed = Color(0xFFC42B1C)

    val White = Color(0xFFFFFFFF)
    /**
     * A near-white just off pure White.
     */
    val Paper = Color(0xFFFAFBFC)
}
