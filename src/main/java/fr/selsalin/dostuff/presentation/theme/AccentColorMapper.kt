/*
 * Converts a domain AccentColor into its design-system AppAccent, one case per colour.
 */
package fr.selsalin.dostuff.presentation.theme

import fr.selsalin.dostuff.designsystem.theme.AppAccent
import fr.selsalin.dostuff.domain.model.AccentColor

/** Maps the technical accent colour onto the design-system [AppAccent]. */
object AccentColorMapper {
    /**
     * With no else branch, an added AccentColor case stops compilation until mapped here.
     */
    fun toAppAccent(accent: AccentColor): AppAccent = when (accent) {
        AccentColor.BLUE -> AppAccent.Blue
        AccentColor.VIOLET -> AppAccent.Violet
        AccentColor.EMERALD -> AppAccent.Emerald
        AccentColor.AMBER -> AppAccent.Amber
        AccentColor.ROSE -> AppAccent.Rose
    }
}
