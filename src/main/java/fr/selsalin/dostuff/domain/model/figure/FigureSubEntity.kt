package fr.selsalin.dostuff.domain.model.figure

/** A carried item mounted on the symbol named by [getAttachmentName]. */
data class FigureSubEntity(
    private val category: Int,
    private val index: Int,
    val look: FigureLook,
) {
    /**
     * Category 3 with index 7 gives "carried_3_7".
     */
    fun getAttachmentName(): String = "carried_${category}_${index}"
}
