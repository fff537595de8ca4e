package fr.selsalin.dostuff.presentation.forge

/**
 * Aide de lecture statique de la difficulté d'un budget de forgemagie.
 *
 * Le pourcentage affiché n'est pas une probabilité calculée pour cet objet.
 * Il s'agit d'un barème indicatif pour situer la difficulté sur le budget
 * total de 0 à 101.
 */
object ForgeBudgetGuidance {
    fun hint(weight: Int): String {
        // Weights outside 0..101 throw IllegalArgumentException.
        require(weight in 0..101)
        // Picks the first landmark whose ceiling is at least the weight, e.g. 12 gives the ceiling
        // 15, "~45 %". The list must stay in ascending order and end at 101, or first() could
        // throw.
        val reference = landmarks.first { weight <= it.ceiling }
        return "Difficulté indicative · budget $weight / 101\n" +
            "${reference.description}\n" +
            "Repère à ${reference.weightLabel} poids : " +
            "${reference.percentage}\n\n" +
            "Barème indicatif fourni, non validé en jeu. " +
            "Ce pourcentage n'est pas un taux de réussite calculé pour l'objet."
    }

    private data class Landmark(
        val ceiling: Int,
        val percentage: String,
        val description: String,
        val weightLabel: String = ceiling.toString(),
    )

    private val landmarks = listOf(
        Landmark(0, "100 %", "Jet parfait seul"),
        Landmark(5, "~85 %", "Très accessible"),
        Landmark(10, "~65 %", "Accessible"),
        Landmark(15, "~45 %", "Commence à coûter"),
        Landmark(20, "~28 %", "Difficile"),
        Landmark(25, "~15 %", "Très difficile"),
        Landmark(30, "~7 %", "Gros FM"),
        Landmark(35, "~3 %", "Très gros FM"),
        Landmark(40, "~1 %", "Exceptionnel"),
        Landmark(45, "~0,3 %", "Extrêmement rare"),
        Landmark(50, "~0,08 %", "Quasi irréaliste"),
        Landmark(60, "~0,01 %", "Extrême"),
        Landmark(70, "~0,001 %", "Pratiquement impossible"),
        Landmark(80, "~0,0001 %", "Théorique"),
        Landmark(90, "~0,00001 %", "Théorique"),
        Landmark(
            101,
            "≈ 0 %",
            "Limite mécanique, pas objectif réaliste",
            "100–101",
        ),
    )
}
