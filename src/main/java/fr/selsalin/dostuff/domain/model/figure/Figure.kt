package fr.selsalin.dostuff.domain.model.figure

/**
 * A character resolved into everything needed for rendering: its skeleton, the bone and look skins, the
 * animation, the look it was built from, the symbols hidden while drawing and the figures carried on named
 * symbols.
 */
class Figure(
    val skeleton: FigureSkeleton,
    val boneSkin: FigureTexturedSkin,
    val skins: List<FigureTexturedSkin>,
    val animation: FigureAnimation,
    val look: FigureLook,
    val hiddenSymbols: Set<String>,
    val carried: Map<String, FigureCarried> = emptyMap(),
)
