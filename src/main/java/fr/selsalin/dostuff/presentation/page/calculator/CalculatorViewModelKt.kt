@file:JvmName("CalculatorViewModelKt")

package fr.selsalin.dostuff.presentation.page.calculator

/**
 * Applique un nouvel échantillon `(best, bound)` à une série `(écoulé, best, bound)` ;
 * sans `best` ou sans `bound`, la série est rendue telle quelle :
 * - identique au dernier échantillon → le remplace seulement (sans doublon) ;
 * - série d'au moins 512 points → sous-échantillonnage un point sur deux (préserve toute la
 *   plage temporelle), puis ajout ;
 * - sinon → ajout simple.
 */
internal fun List<ProgressSample>.sampled(at: Long, best: Long?, bound: Long?): List<ProgressSample> {
    best ?: return this
    bound ?: return this
    val last = lastOrNull()
    return when {
        // Identique au dernier échantillon : on l'actualise sans grossir la série.
        last != null && last.best == best && last.bound == bound -> {
            // Moves the last point to the new time without growing the series.
            dropLast(1) + ProgressSample(at, best, bound)
        }
        // Série pleine : compression un-point-sur-deux, puis ajout.
        size >= 512 -> {
            // Example: 512 points keep indices 0, 2, …, 510, so 256 remain, plus the new one gives
            // 257.
            filterIndexed { index, _ -> index % 2 == 0 } + ProgressSample(at, best, bound)
        }
        else -> this + ProgressSample(at, best, bound)
    }
}
