package fr.selsalin.dostuff.presentation.figure

/**
 * A part resolved against a figure's customisation.
 *
 * @property part The part the frames are read from.
 * @property isCustomised Whether the part is customised.
 * @property carried The name of the figure the part carries.
 */
internal class CustomResolution(
    val part: PreparedPart?,
    val isCustomised: Boolean,
    val carried: String?,
)
