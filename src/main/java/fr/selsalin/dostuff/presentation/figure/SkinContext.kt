package fr.selsalin.dostuff.presentation.figure

import fr.selsalin.dostuff.domain.model.figure.FigureSkin

/** Skin du sprite et sa version composée. */
internal class SkinContext(val model: FigureSkin, val composed: ComposedSkin)
