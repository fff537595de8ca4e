package fr.selsalin.dostuff.presentation.figure

/**
 * Un morceau rendu : la partie, l'index de sa chunk, sa matrice animée et la
 * partie attachée portée.
 */
internal class WalkElement(
    val part: PreparedPart?,
    val chunkIndex: Int,
    val transform: FloatArray?,
    val carried: String?,
)
