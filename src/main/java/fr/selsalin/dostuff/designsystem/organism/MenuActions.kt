package fr.selsalin.dostuff.designsystem.organism

import fr.selsalin.dostuff.designsystem.molecule.SlotAction

/**
 * Intentions déclarées derrière le menu d'une ligne. Les actions d'un vocabulaire propre à l'écran arrivent
 * par [extra].
 */
internal data class MenuActions(
    val onRemove: (key: String) -> Unit,
    val onForge: (key: String) -> Unit,
    val onTranscend: (key: String) -> Unit,
    val onUntranscend: (key: String) -> Unit,
    val onLevel: (key: String) -> Unit,
    val onSet: (index: Int) -> Unit,
    val extra: (key: String) -> List<SlotAction>,
)
