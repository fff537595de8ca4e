package fr.selsalin.dostuff.presentation.navigation

/**
 * Destinations de navigation de niveau supérieur, chacune avec son libellé affiché.
 */
enum class Destination(val label: String) {
    /**
     * Rail order comes from RailGroups, not from this declaration order.
     */
    ENCYCLOPEDIA("Encyclopédie"),
    STUFF("Stuff"),
    DAMAGE("Dégâts"),
    CALCULATOR("Calculateur de stuff"),
    BUILDS("Mes builds"),
    CRAFT("Craft"),
    JETS("Jets"),
    WATCHLIST("Objets suivis"),
    JOBXP("XP métier"),
    CRAFTPROFIT("Rentabilité craft"),
    /**
     * SETTINGS belongs to no RailGroups block, so it never shows on the rail.
     */
    SETTINGS("Réglages"),
    ;

    companion object {
        /**
         * Must stay an entry of RailGroups to be reachable from the rail.
         */
        val Default: Destination = ENCYCLOPEDIA

        /**
         * Les bacs affichés sur le rail, regroupés en trois blocs : l'encyclopédie seule,
         * les bacs de composition d'un build (Stuff → Calculateur → Mes builds → Craft), puis
         * les relevés (Dégâts → Jets → Objets suivis → XP métier → Rentabilité craft).
         */
        val RailGroups: List<List<Destination>> = listOf(
            listOf(ENCYCLOPEDIA),
            listOf(STUFF, CALCULATOR, BUILDS, CRAFT),
            listOf(DAMAGE, JETS, WATCHLIST, JOBXP, CRAFTPROFIT),
        )

        /** Toutes les entrées du rail, dans leur ordre d'affichage (dérivé de [RailGroups]). */
        private val Rail: List<Destination> = RailGroups.flatten()
    }
}
