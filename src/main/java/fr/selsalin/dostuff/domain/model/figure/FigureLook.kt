package fr.selsalin.dostuff.domain.model.figure

/**
 * The look to render: the bone, the ordered skins, the colours by index, the size and the sub-entities
 * attached to the look.
 */
data class FigureLook(
    val bone: Int,
    val skins: List<Int>,
    val colors: Map<Int, Int>,
    val size: Float,
    val subEntities: List<FigureSubEntity> = emptyList(),
)
